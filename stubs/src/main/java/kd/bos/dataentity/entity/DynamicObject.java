// Stand-in for the host platform's data object: an entity name and an ordered map of properties.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Store;
import host.Values;

public class DynamicObject {

    private final String entity;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public DynamicObject(String entity) {
        this.entity = entity;
    }

    /** Stand-in plumbing: the entity name ("<entity>.<entry>" for an entry row). */
    public String entityName() {
        return entity;
    }

    /** Stand-in plumbing: the live property map, in property order. */
    public Map<String, Object> properties() {
        return props;
    }

    public void set(String name, Object value) {
        props.put(name, value);
    }

    /** A reference property gives the referenced object; a dotted name walks references. */
    public Object get(String name) {
        if (props.containsKey(name)) {
            Object v = props.get(name);
            String ref = Meta.ref(entity, name);
            if (ref != null && v != null && !(v instanceof DynamicObject)) {
                return Store.resolve(ref, v);
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        Object raw = props.get(head);
        if ("id".equals(rest) && raw != null && !(raw instanceof DynamicObject) && !(raw instanceof List)) {
            return raw;
        }
        DynamicObject ref = getDynamicObject(head);
        return ref == null ? null : ref.get(rest);
    }

    private Object raw(String name) {
        return props.containsKey(name) ? props.get(name) : get(name);
    }

    public String getString(String name) {
        return Values.toStr(raw(name));
    }

    public long getLong(String name) {
        return Values.toLong(raw(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(raw(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(raw(name));
    }

    public Date getDate(String name) {
        return Values.toDate(raw(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(raw(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        return Store.resolve(Meta.ref(entity, name) == null ? name : Meta.ref(entity, name), v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = props.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = new DynamicObjectCollection(entity + "." + name);
        props.put(name, c);
        return c;
    }

    @Override
    public String toString() {
        return entity + props;
    }
}
