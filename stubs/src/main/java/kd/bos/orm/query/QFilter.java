// Stand-in for the host platform's ORM filter, evaluated in memory against the entity store.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import host.Values;

public class QFilter {

    private final String property;
    private final String op;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op.trim().toLowerCase();
        this.value = value;
        // Only =, in, not in and like are accepted here, and any other operator (such as >) throws
        // IllegalArgumentException in this stub, while the platform's filter also supports
        // comparison operators.
        if (!"=".equals(this.op) && !"in".equals(this.op) && !"not in".equals(this.op) && !"like".equals(this.op)) {
            throw new IllegalArgumentException("unsupported filter operator: " + op);
        }
    }

    /** Adds the filter to this one and returns this one. */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in plumbing: whether the object passes this filter and every filter added to it. */
    public boolean test(DynamicObject obj) {
        boolean ok = false;
        for (Object v : values(obj, property)) {
            ok = ok || testOne(v);
        }
        for (QFilter f : ands) {
            ok = ok && f.test(obj);
        }
        return ok;
    }

    private boolean testOne(Object v) {
        switch (op) {
            case "=":
                return Values.same(v, value);
            case "like":
                String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q");
                return v != null && Pattern.compile(regex, Pattern.DOTALL).matcher(Values.toStr(v)).matches();
            case "in":
                return contains(v);
            default:
                return !contains(v);
        }
    }

    private boolean contains(Object v) {
        for (Object o : items(value)) {
            if (Values.same(v, o)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object value) {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(Array.get(value, i));
            }
        } else if (value != null) {
            out.add(value);
        }
        return out;
    }

    /** Values at a dotted path; an entry on the way gives one value per entry row. */
    private static List<Object> values(DynamicObject obj, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return Collections.singletonList(Values.plain(obj.get(path)));
        }
        Object head = obj.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        List<Object> out = new ArrayList<>();
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                out.addAll(values(row, rest));
            }
        } else if (head instanceof DynamicObject) {
            out.addAll(values((DynamicObject) head, rest));
        } else {
            out.add(null);
        }
        return out;
    }

    @Override
    public String toString() {
        return property + " " + op + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
