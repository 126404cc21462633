// Stand-in for the sibling tax module's string helper (utils.string package).
package kd.taxc.bdtaxr.common.utils.string;

public class StringUtil {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
