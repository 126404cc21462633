/*
 * Two remote request kinds, each carrying the lowercase code that is stored for the request and
 * returned unchanged by getCode.
 */
package kd.taxc.tsate.common.enums;

/**
 * Kind of a remote request (tsate_declare_status_info.requesttype).
 */
public enum RequestTypeEnum {
    DECLARE("declare"),
    VERIFICATION("verification");

    private final String code;

    RequestTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
