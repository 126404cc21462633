/*
 * Each constant carries its lower-case text form, read through getCode.
 */
package kd.taxc.tsate.msmessage.constant;

/**
 * 接口返回码
 */
public enum ErrorCode {
    SUCCESS("success"),
    FAIL("fail"),
    /**
     * 必填参数为空
     */
    E0006("e0006");

    private final String code;

    ErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
