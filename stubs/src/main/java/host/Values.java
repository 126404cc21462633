// Stand-in plumbing of the host platform: lenient value conversions shared by the store, filters and rows.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private Values() {
    }

    /** A DynamicObject stands for its id. */
    public static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).get("id") : v;
    }

    public static String toStr(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = plain(v);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static long toLong(Object v) {
        BigDecimal d = toBigDecimal(v);
        return d == null ? 0L : d.longValue();
    }

    public static boolean toBool(Object v) {
        v = plain(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = String.valueOf(v).trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static Date toDate(Object v) {
        v = plain(v);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String p : DATE_PATTERNS) {
            if (p.length() == s.length()) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** Normalized row key: numbers (and numeric text) become Long, other text stays text. */
    public static Object key(Object id) {
        id = plain(id);
        if (id == null) {
            return null;
        }
        String s = toStr(id).trim();
        if (s.matches("-?\\d{1,18}")) {
            return Long.valueOf(s);
        }
        return s;
    }

    /** True for a missing id: null, blank or 0. */
    public static boolean noId(Object id) {
        Object k = key(id);
        return k == null || "".equals(k) || Long.valueOf(0L).equals(k);
    }

    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a.equals(b)) {
            return true;
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return toDate(a).getTime() == toDate(b).getTime();
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        BigDecimal da = number(a);
        BigDecimal db = number(b);
        if (da != null && db != null) {
            return da.compareTo(db) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        BigDecimal da = number(a);
        BigDecimal db = number(b);
        if (da != null && db != null) {
            return da.compareTo(db);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }
}
