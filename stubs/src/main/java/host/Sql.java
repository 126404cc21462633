// Stand-in plumbing of the host platform: one H2 in-memory database per route key, schema from the class-path db/<route>.sql (module) and db/host/<route>.sql (stand-ins).
package host;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

public final class Sql {

    private static final Map<String, Connection> DBS = new LinkedHashMap<>();
    private static int generation;

    private Sql() {
    }

    /** Drops every database; the next use of a route creates it afresh. */
    public static synchronized void reset() {
        for (Connection c : DBS.values()) {
            try (Statement st = c.createStatement()) {
                st.execute("SHUTDOWN");
            } catch (SQLException e) {
                // already gone
            }
        }
        DBS.clear();
        generation++;
    }

    private static Connection db(String route) throws SQLException {
        Connection c = DBS.get(route);
        if (c == null) {
            c = DriverManager.getConnection("jdbc:h2:mem:" + route + "_" + generation + ";DB_CLOSE_DELAY=-1");
            try {
                for (String name : new String[]{"db/" + route + ".sql", "db/host/" + route + ".sql"}) {
                    Enumeration<URL> scripts = Sql.class.getClassLoader().getResources(name);
                    while (scripts.hasMoreElements()) {
                        try (InputStreamReader r = new InputStreamReader(scripts.nextElement().openStream(), StandardCharsets.UTF_8)) {
                            RunScript.execute(c, r);
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
            DBS.put(route, c);
        }
        return c;
    }

    /** Rows with lower-case column labels. */
    public static synchronized List<Map<String, Object>> query(String route, String sql) {
        try (PreparedStatement ps = db(route).prepareStatement(sql)) {
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static synchronized int[] batch(String route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = db(route).prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, param(row[i]));
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static Object param(Object v) {
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        return v;
    }

    /** Runs a statement as given (seed data). */
    public static synchronized void execute(String route, String sql) {
        try (Statement st = db(route).createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Every table of every open database: "route.table" -> rows. */
    public static synchronized Map<String, List<Map<String, Object>>> snapshot() {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        for (String route : new ArrayList<>(DBS.keySet())) {
            for (Map<String, Object> t : query(route, "select table_name from information_schema.tables where table_schema = 'PUBLIC'"
                    + " order by table_name")) {
                String table = String.valueOf(t.get("table_name")).toLowerCase();
                out.put(route + "." + table, query(route, "select * from " + table));
            }
        }
        return out;
    }
}
