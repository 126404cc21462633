package kd.taxc.tsate.common.enums;

/**
 * Declare types; the code is the declaration type code and the template file name.
 */
public enum DeclareTypeEnum {
    ZZSYBNSR("zzsybnsr"),
    ZZSYBNSR_YBHZ("zzsybnsr_ybhz"),
    ZZSXGMNSR("zzsxgmnsr"),
    QYSDSJB("qysdsjb"),
    YHS("yhs"),
    CCXWS_FCS("ccxws_fcs"),
    CCXWS_CZTDSYS("ccxws_cztdsys"),
    CCXWS_FCJTDSYS("ccxws_fcjtdsys"),
    FR0001("fr0001"),
    FR0002("fr0002"),
    FR0003("fr0003"),
    FR0004("fr0004"),
    FR0011("fr0011"),
    QTSF_FSSTYSBB("qtsf_fsstysbb"),
    QTSF_TYSBB("qtsf_tysbb"),
    WHSYJSF("whsyjsf"),
    XFSJFJ("xfsjfj"),
    TOTF_CJRJYBZJ("totf_cjrjybzj"),
    TCEPT("tcept");

    private final String code;

    DeclareTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null for a null or unknown code.
     */
    public static DeclareTypeEnum valueOfCode(String code) {
        for (DeclareTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
