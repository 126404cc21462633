/*
 * Flattens nested maps and lists into a single-level, insertion-ordered map whose keys are the
 * path joined by a separator. Recursion goes down each branch until it reaches a value that is
 * neither a Map nor a List.
 */
package kd.taxc.tsate.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HistoryDataUtils {

    /**
     * Flattens nested maps (and lists, by 1-based position) into one map whose keys join the path
     * with the separator, e.g. {a:{b:"1"}} gives {"a#b":"1"}.
     */
    public static Map<String, Object> embeded2Plate(Map<String, Object> data, String sep) {
        Map<String, Object> plate = new LinkedHashMap<>();
        flat(null, data, sep, plate);
        return plate;
    }

    private static void flat(String prefix, Object value, String sep, Map<String, Object> plate) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                flat(join(prefix, String.valueOf(entry.getKey()), sep), entry.getValue(), sep, plate);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                // List positions start at 1. For example, {a:[x,y]} with "#" gives a#1=x and
                // a#2=y.
                flat(join(prefix, String.valueOf(i + 1), sep), list.get(i), sep, plate);
            }
        } else if (prefix != null) {
            plate.put(prefix, value);
        }
    }

    private static String join(String prefix, String key, String sep) {
        return prefix == null ? key : prefix + sep + key;
    }
}
