package kd.taxc.tsate.common.enums;

/**
 * Task kinds: key is the web key and message type, executeType the tsate_declare_record.executetype value.
 */
public enum ExecuteTypeEnums {
    CKBGDXZ("ckbgdxz", "CKBGDXZ"),
    TBZT("tbzt", "TBZT"),
    LSXZ("lsxz", "LSXZ"),
    QCXZ("qcxz", "QCXZ"),
    SJYZ("sjyz", "SJYZ");

    private final String key;
    private final String executeType;

    ExecuteTypeEnums(String key, String executeType) {
        this.key = key;
        this.executeType = executeType;
    }

    public String getKey() {
        return key;
    }

    public String getExecuteType() {
        return executeType;
    }
}
