// Stand-in for the tax-base app's tax-type card service (taxc/tctb TaxtypeCardService): keeps approval data and marks compares.
package host.services;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

import host.Store;
import host.Values;

/** Rows of entity tctb_taxtype_card {id, org, data (approval JSON), compared, isauto, comparetime}. */
public class TaxtypeCardService {

    private static final String CARDS = "tctb_taxtype_card";

    /** Replies {success, data: {id, orgId}, message}. */
    public static String save(String approvalJson, String paramsJson) {
        JSONObject approval = JSON.parseObject(approvalJson);
        JSONObject params = JSON.parseObject(paramsJson);
        JSONObject reply = new JSONObject(true);
        if (approval == null || approval.isEmpty() || params == null || params.get("orgId") == null) {
            reply.put("success", false);
            reply.put("message", "no approval data or orgId");
            return reply.toJSONString();
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("org", params.get("orgId"));
        row.put("data", approvalJson);
        row.put("compared", "0");
        Object id = Store.insert(CARDS, row);
        JSONObject data = new JSONObject(true);
        data.put("id", id);
        data.put("orgId", params.get("orgId"));
        reply.put("success", true);
        reply.put("data", data);
        reply.put("message", "");
        return reply.toJSONString();
    }

    /** Marks the saved card given by data.id as compared. */
    public static String compare(String dataJson, String paramsJson) {
        JSONObject data = JSON.parseObject(dataJson);
        JSONObject params = JSON.parseObject(paramsJson);
        Object id = data == null ? null : data.get("id");
        Map<String, Object> row = Values.noId(id) ? null : Store.find(CARDS, id);
        if (row == null) {
            throw new KDBizException("tax-type card not found: " + id);
        }
        row.put("compared", "1");
        row.put("isauto", params == null ? null : params.getString("isAuto"));
        row.put("comparetime", new Date());
        Store.insert(CARDS, row);
        JSONObject reply = new JSONObject(true);
        reply.put("success", true);
        reply.put("data", data);
        reply.put("message", "");
        return reply.toJSONString();
    }
}
