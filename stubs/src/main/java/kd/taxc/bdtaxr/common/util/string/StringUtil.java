// Stand-in for the sibling tax module's string helper (util.string package).
package kd.taxc.bdtaxr.common.util.string;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
