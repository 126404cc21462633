/*
 * The lookup scans the three constants with an exact, case-sensitive match; for example, "bsy"
 * gives "03", and null or any other text gives null.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

/**
 * 登录身份（IdentityData.dlsf）-> 企享云身份类型 sflx
 */
public enum QxySflxEnum {
    FDDBR("fddbr", "01"),
    CWFZR("cwfzr", "02"),
    BSY("bsy", "03");

    private final String code;
    private final String qxyCode;

    QxySflxEnum(String code, String qxyCode) {
        this.code = code;
        this.qxyCode = qxyCode;
    }

    /**
     * null for an unknown identity.
     */
    public static String getQxySflxCode(String dlsf) {
        for (QxySflxEnum value : values()) {
            if (value.code.equals(dlsf)) {
                return value.qxyCode;
            }
        }
        return null;
    }
}
