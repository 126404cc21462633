package kd.taxc.tsate.common.constant;

/**
 * Declaration channels: code = channel number, name = template folder, id = preset tsate_channel id.
 */
public enum SupplierEnum {
    YZF("yzf", "yzf", 1L),
    QXY("qxy", "qxy", 2L),
    ZWY("zwy", "kd", 3L),
    SZYH("szyh", "szyh", 4L),
    CLOUDCC("cloudcc", "cloudcc", 5L),
    GXSJ("gxsj", "gxsj", 6L);

    private final String code;
    private final String name;
    private final Long id;

    SupplierEnum(String code, String name, Long id) {
        this.code = code;
        this.name = name;
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }

    /**
     * Null for a null, empty or unknown code.
     */
    public static SupplierEnum valueOfCode(String code) {
        for (SupplierEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
