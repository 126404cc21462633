/*
 * Date helpers built on Calendar in the default time zone and locale, and on SimpleDateFormat with
 * yyyy-MM-dd as the default pattern. Parsing is strict. Month arithmetic works on calendar fields
 * and ignores days. getTaxLimit classifies a tax period span by how many calendar months it
 * covers.
 */
package kd.taxc.tsate.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.taxc.tsate.common.enums.TaxPeriodType;

import org.apache.commons.lang3.StringUtils;

public class DateUtils {
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    /**
     * Null for a null date.
     */
    public static String format(Date date, String pattern) {
        // A new formatter is created on every call because SimpleDateFormat is not thread-safe and
        // must not be shared between threads.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text) {
        return stringToDate(text, DEFAULT_PATTERN);
    }

    /**
     * Null for blank text; text not in the pattern throws.
     */
    public static Date stringToDate(String text, String pattern) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects dates such as 2024-02-30 instead of rolling them over to
        // 2024-03-01.
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new KDBizException(String.format("%s: %s", pattern, text));
        }
    }

    public static Date addMonth(Date date, int months) {
        Calendar cal = calendar(date);
        // Calendar clamps the day to the target month and keeps the time of day. For example,
        // 2024-01-31 plus one month gives 2024-02-29.
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar cal = calendar(trunc(date));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    public static Date getLastDateOfMonth(Date date) {
        Calendar cal = calendar(trunc(date));
        // getActualMaximum follows month length and leap years, giving 29 for February 2024. The
        // result is at 00:00 of that day, not at the end of it.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /**
     * The day at 00:00:00.000.
     */
    public static Date trunc(Date date) {
        Calendar cal = calendar(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static int getYearOfDate(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /**
     * 1 for January.
     */
    public static int getMonthOfDate(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    /**
     * Calendar months from one date to the other, e.g. 2024-01-31 to 2024-03-01 gives 2.
     */
    public static int getMonthDiff(Date from, Date to) {
        // Only year and month count. For example, 2023-11-15 to 2024-02-01 gives (2024*12+2) -
        // (2023*12+11) = 3. The result is negative when to is before from.
        return getYearOfDate(to) * 12 + getMonthOfDate(to) - getYearOfDate(from) * 12 - getMonthOfDate(from);
    }

    /**
     * "month", "season", "halfyear" or "year" for a period of 1, 3, 6 or 12 months; null otherwise.
     */
    public static String getTaxLimit(Date skssqq, Date skssqz) {
        TaxPeriodType type = getTaxLimit3(skssqq, skssqz);
        return type == null ? null : type.getCode();
    }

    public static TaxPeriodType getTaxLimit3(Date skssqq, Date skssqz) {
        if (skssqq == null || skssqz == null) {
            return null;
        }
        // Adding 1 counts both end months. For example, 2024-01-01 to 2024-03-31 has a diff of 2,
        // so months is 3 and the result is SEASON. Because days are ignored, 2024-01-10 to
        // 2024-01-20 counts as MONTH. Spans of 2 months, or spans ending before they start, return
        // null.
        int months = getMonthDiff(skssqq, skssqz) + 1;
        if (months == 1) {
            return TaxPeriodType.MONTH;
        } else if (months == 3) {
            return TaxPeriodType.SEASON;
        } else if (months == 6) {
            return TaxPeriodType.HALFYEAR;
        } else if (months == 12) {
            return TaxPeriodType.YEAR;
        }
        return null;
    }

    private static Calendar calendar(Date date) {
        Calendar cal = Calendar.getInstance();
        // A null date throws NullPointerException at setTime. Of the public methods, only format,
        // stringToDate and getTaxLimit/getTaxLimit3 handle null themselves.
        cal.setTime(date);
        return cal;
    }
}
