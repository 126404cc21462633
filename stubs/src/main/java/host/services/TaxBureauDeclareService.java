// Stand-in for the sibling tax app's tax-bureau declaration service (taxc/bdtaxr TaxBureauDeclareService): keeps declared data.
package host.services;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import host.Store;

/** Rows of entity bdtaxr_taxbureau_declare {id, org, nsrsbh, templatetype, skssqq, skssqz, param, data}. */
public class TaxBureauDeclareService {

    private static final String DECLARES = "bdtaxr_taxbureau_declare";

    /** Replies {success, data: {id}, message}. */
    public static String saveData(String paramJson, Map<String, Object> objectMap) {
        JSONObject params = JSON.parseObject(paramJson);
        JSONObject reply = new JSONObject(true);
        if (params == null || params.get("orgId") == null || params.get("templateType") == null
                || objectMap == null || objectMap.isEmpty()) {
            reply.put("success", false);
            reply.put("message", "orgId, templateType and data are required");
            return reply.toJSONString();
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("org", params.get("orgId"));
        row.put("nsrsbh", params.get("nsrsbh"));
        row.put("templatetype", params.get("templateType"));
        row.put("skssqq", params.get("skssqq"));
        row.put("skssqz", params.get("skssqz"));
        row.put("param", paramJson);
        row.put("data", JSON.toJSONString(objectMap, SerializerFeature.DisableCircularReferenceDetect));
        JSONObject data = new JSONObject(true);
        data.put("id", Store.insert(DECLARES, row));
        reply.put("success", true);
        reply.put("data", data);
        reply.put("message", "");
        return reply.toJSONString();
    }
}
