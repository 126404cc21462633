// Stand-in for the host platform's raw database access, over H2 in-memory databases, and its id generator.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;

import host.Sql;
import host.Store;

public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return new DataSet(Sql.query(route.getRouteKey(), sql));
    }

    /** One parameter array per statement; an empty list does nothing. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        return Sql.batch(route.getRouteKey(), sql, params);
    }

    public static long genLongId(String name) {
        return Store.nextId();
    }
}
