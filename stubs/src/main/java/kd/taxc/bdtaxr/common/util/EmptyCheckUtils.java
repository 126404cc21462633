// Stand-in for the sibling tax module's emptiness checks.
package kd.taxc.bdtaxr.common.util;

import java.util.List;

public class EmptyCheckUtils {

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
