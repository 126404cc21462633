package kd.taxc.tsate.common.enums;

/**
 * Execute status of a declare record or request row.
 */
public enum ExecuteStatusEnum {
    PROCESSING("1"),
    SUCCESS("2"),
    FAIL("3");

    private final String code;

    ExecuteStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
