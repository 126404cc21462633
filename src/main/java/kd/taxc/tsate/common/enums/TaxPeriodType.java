package kd.taxc.tsate.common.enums;

/**
 * Filing period of a tax period span.
 */
public enum TaxPeriodType {
    MONTH("month"),
    SEASON("season"),
    HALFYEAR("halfyear"),
    YEAR("year");

    private final String code;

    TaxPeriodType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
