package kd.taxc.tsate.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonInfoUtil {

    /**
     * Every tsate_param_setting row as key -> value.
     */
    public static Map<String, String> getCommonConfigInfo() {
        Map<String, String> config = new HashMap<>(32);
        for (DynamicObject row : QueryServiceHelper.query("tsate_param_setting", "key,value", new QFilter[0])) {
            config.put(row.getString("key"), row.getString("value"));
        }
        return config;
    }

    /**
     * The declaring area (tsate_area_info, with xzqh) of the tax org whose unified social code is
     * nsrsbh, or null.
     */
    public static DynamicObject getAreaInfoByNsrsbh(String nsrsbh) {
        DynamicObject org = QueryServiceHelper.queryOne("bastax_taxorg", "id",
                new QFilter[]{new QFilter("unifiedsocialcode", "=", nsrsbh)});
        if (org == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("tsate_area_info", "id,org,xzqh,isspecial",
                new QFilter[]{new QFilter("org", "=", org.getLong("id"))});
    }
}
