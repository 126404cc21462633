package kd.taxc.tsate.mservice.constant;

/**
 * ZWY business type of a stamp duty declaration per filing period; flag = "yhs_" + taxlimit.
 */
public enum KdTaxcTypeEnums {
    YHS_MONTH("yhs_month"),
    YHS_SEASON("yhs_season"),
    YHS_YEAR("yhs_year");

    private final String flag;

    KdTaxcTypeEnums(String flag) {
        this.flag = flag;
    }

    /**
     * Null for an unknown flag.
     */
    public static String getTaxTypeByFlag(String flag) {
        for (KdTaxcTypeEnums value : values()) {
            if (value.flag.equals(flag)) {
                return value.flag;
            }
        }
        return null;
    }
}
