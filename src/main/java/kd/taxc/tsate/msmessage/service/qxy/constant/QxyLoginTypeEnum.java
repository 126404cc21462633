/*
 * The lookup compares exactly and is case-sensitive: "qyzh" gives "1" and "grzh" gives "2", while
 * "QYZH" or null gives null.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

/**
 * 登录方式（IdentityData.loginType）-> 企享云登录方式 gdsdlfs：1 企业账号密码，2 个人账号密码
 */
public enum QxyLoginTypeEnum {
    QYZH("qyzh", "1"),
    GRZH("grzh", "2");

    private final String code;
    private final String qxyCode;

    QxyLoginTypeEnum(String code, String qxyCode) {
        this.code = code;
        this.qxyCode = qxyCode;
    }

    /**
     * null for an unknown login type.
     */
    public static String getQxyDlfsCode(String loginType) {
        for (QxyLoginTypeEnum value : values()) {
            if (value.code.equals(loginType)) {
                return value.qxyCode;
            }
        }
        return null;
    }
}
