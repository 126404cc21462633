package kd.taxc.tsate.common.util;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /**
     * Throws NumberFormatException on text that is no number.
     */
    public static BigDecimal toBigDecimal(String value) {
        return new BigDecimal(value.trim());
    }
}
