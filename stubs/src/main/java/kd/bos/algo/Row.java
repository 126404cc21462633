// Stand-in for the host platform's result row: values by lower-case column label, converted leniently.
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

import host.Values;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    private Object get(String column) {
        return values.get(column.toLowerCase());
    }

    public String getString(String column) {
        return Values.toStr(get(column));
    }

    public Long getLong(String column) {
        return get(column) == null ? null : Values.toLong(get(column));
    }

    public Date getDate(String column) {
        return Values.toDate(get(column));
    }
}
