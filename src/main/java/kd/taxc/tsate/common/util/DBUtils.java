/*
 * Thin static wrappers over the platform DB API: a new long id per table, and batch SQL on a route
 * chosen by key.
 */
package kd.taxc.tsate.common.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBUtils {

    public static long getLongId(String table) {
        return DB.genLongId(table);
    }

    public static void executeBatch(String routeKey, String sql, List<Object[]> params) {
        DB.executeBatch(DBRoute.of(routeKey), sql, params);
    }
}
