// Stand-in plumbing of the host platform: the in-memory entity store behind the ORM helpers, with transaction undo.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Rows are plain maps: references hold the referenced id, entries hold lists of row maps.
 * Callers only ever get copies; a change counts once it is saved.
 */
public final class Store {

    private static final long FIRST_ID = 1_000_000_000L;
    private static final Map<String, Map<Object, Map<String, Object>>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);
    private static final ThreadLocal<Tx> TX = new ThreadLocal<>();

    private static final class Tx {
        int depth;
        boolean rollback;
        final Map<String, Object[]> undo = new LinkedHashMap<>();
    }

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        IDS.set(FIRST_ID);
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Adds or replaces a row given as plain maps (seed data, stand-in services); returns its id. */
    @SuppressWarnings("unchecked")
    public static synchronized Object insert(String entity, Map<String, Object> row) {
        Map<String, Object> copy = (Map<String, Object>) copy(row);
        giveIds(copy);
        put(entity, copy);
        return copy.get("id");
    }

    /** A deep copy of every table: entity -> id -> row. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Map<Object, Map<String, Object>>> snapshot() {
        Map<String, Map<Object, Map<String, Object>>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, Map<String, Object>>> t : TABLES.entrySet()) {
            Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, Map<String, Object>> r : t.getValue().entrySet()) {
                rows.put(r.getKey(), (Map<String, Object>) copy(r.getValue()));
            }
            out.put(t.getKey(), rows);
        }
        return out;
    }

    /** A copy of one stored row, or null. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> find(String entity, Object id) {
        Map<String, Object> row = id == null ? null : table(entity).get(Values.key(id));
        return row == null ? null : (Map<String, Object>) copy(row);
    }

    public static DynamicObject newObject(String entity) {
        DynamicObject o = new DynamicObject(entity);
        o.set("id", null);
        for (String f : Meta.fields(entity)) {
            o.set(f, Meta.isEntry(entity, f) ? new DynamicObjectCollection(entity + "." + f) : null);
        }
        return o;
    }

    /** The referenced row, or an object holding only the id when the row is not in the store; null for no id. */
    public static synchronized DynamicObject resolve(String entity, Object id) {
        if (Values.noId(id)) {
            return null;
        }
        Map<String, Object> row = table(entity).get(Values.key(id));
        if (row != null) {
            return toObject(entity, row, null);
        }
        DynamicObject o = new DynamicObject(entity);
        o.set("id", Values.key(id));
        return o;
    }

    public static synchronized DynamicObject loadById(String entity, Object pk) {
        Map<String, Object> row = pk == null ? null : table(entity).get(Values.key(pk));
        return row == null ? null : toObject(entity, row, null);
    }

    public static synchronized DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        List<String> names = selected(fields);
        for (DynamicObject o : match(entity, filters, orderBy)) {
            out.add(toObject(entity, toRow(o), names));
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** Flat rows keyed by the selected names as written; references give their id. */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (DynamicObject o : match(entity, filters, orderBy)) {
            DynamicObject flat = new DynamicObject(null);
            for (String f : fields.split(",")) {
                if (!f.trim().isEmpty()) {
                    flat.set(f.trim(), Values.plain(o.get(f.trim())));
                }
            }
            out.add(flat);
        }
        return out;
    }

    /** Saves the object's properties over the stored row (other stored fields stay); gives missing ids. */
    public static synchronized void save(DynamicObject obj) {
        giveIds(obj);
        put(obj.entityName(), toRow(obj));
    }

    public static void begin() {
        Tx tx = TX.get();
        if (tx == null) {
            tx = new Tx();
            TX.set(tx);
        }
        tx.depth++;
    }

    public static void markRollback() {
        Tx tx = TX.get();
        if (tx != null) {
            tx.rollback = true;
        }
    }

    public static synchronized void end() {
        Tx tx = TX.get();
        if (tx == null || --tx.depth > 0) {
            return;
        }
        TX.remove();
        if (tx.rollback) {
            List<Object[]> undo = new ArrayList<>(tx.undo.values());
            for (int i = undo.size() - 1; i >= 0; i--) {
                Object[] u = undo.get(i);
                if (u[2] == null) {
                    table((String) u[0]).remove(u[1]);
                } else {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> old = (Map<String, Object>) u[2];
                    table((String) u[0]).put(u[1], old);
                }
            }
        }
    }

    private static Map<Object, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private static void put(String entity, Map<String, Object> row) {
        Object key = Values.key(row.get("id"));
        row.put("id", key);
        Map<Object, Map<String, Object>> table = table(entity);
        Map<String, Object> old = table.get(key);
        Tx tx = TX.get();
        if (tx != null) {
            tx.undo.putIfAbsent(entity + "\u0000" + key, new Object[]{entity, key, old == null ? null : copy(old)});
        }
        if (old != null) {
            Map<String, Object> merged = (Map<String, Object>) copy(old);
            merged.putAll(row);
            row = merged;
        }
        table.put(key, row);
    }

    private static List<DynamicObject> match(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> row : table(entity).values()) {
            DynamicObject o = toObject(entity, row, null);
            boolean ok = true;
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                ok = ok && (f == null || f.test(o));
            }
            if (ok) {
                out.add(o);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] p = part.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> Values.compare(a.get(p[0]), b.get(p[0]));
                c = p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            out.sort(order);
        }
        return out;
    }

    private static List<String> selected(String fields) {
        List<String> names = new ArrayList<>();
        for (String f : (fields == null ? "" : fields).split(",")) {
            String head = f.trim().split("\\.")[0];
            if (!head.isEmpty() && !names.contains(head)) {
                names.add(head);
            }
        }
        if (!names.contains("id")) {
            names.add("id");
        }
        return names;
    }

    /** names null: every field, metadata order first. */
    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(String entity, Map<String, Object> row, List<String> names) {
        if (names == null) {
            names = new ArrayList<>(Arrays.asList("id"));
            for (String f : Meta.fields(entity)) {
                if (!names.contains(f)) {
                    names.add(f);
                }
            }
            for (String f : row.keySet()) {
                if (!names.contains(f)) {
                    names.add(f);
                }
            }
        }
        DynamicObject o = new DynamicObject(entity);
        for (String f : names) {
            Object v = row.get(f);
            if (Meta.isEntry(entity, f) || isRows(v)) {
                DynamicObjectCollection c = new DynamicObjectCollection(entity + "." + f);
                for (Object r : v == null ? new ArrayList<>() : (List<Object>) v) {
                    c.add(toObject(entity + "." + f, (Map<String, Object>) r, null));
                }
                o.set(f, c);
            } else {
                o.set(f, copy(v));
            }
        }
        return o;
    }

    private static Map<String, Object> toRow(DynamicObject o) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : o.properties().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(toRow(r));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = Values.key(((DynamicObject) v).get("id"));
            } else {
                v = copy(v);
            }
            row.put(e.getKey(), v);
        }
        return row;
    }

    private static void giveIds(DynamicObject o) {
        if (Values.noId(o.properties().get("id"))) {
            o.set("id", nextId());
        }
        for (Object v : o.properties().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    giveIds(r);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void giveIds(Map<String, Object> row) {
        row.put("id", Values.noId(row.get("id")) ? nextId() : Values.key(row.get("id")));
        for (Object v : row.values()) {
            if (isRows(v)) {
                for (Object r : (List<Object>) v) {
                    giveIds((Map<String, Object>) r);
                }
            }
        }
    }

    private static boolean isRows(Object v) {
        return v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map;
    }

    private static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), copy(e.getValue()));
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) {
                l.add(copy(o));
            }
            return l;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }
}
