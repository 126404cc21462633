// Stand-in for the sibling tax app's deferred-payment application service (taxc/bdtaxr DeferPayApplyService): records each call.
package host.services;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;

/** Each call becomes one store row of entity bdtaxr_deferpay_call {id, operation, sbbid, createtime} per declaration id. */
public class DeferPayApplyService {

    private static final String CALLS = "bdtaxr_deferpay_call";

    public static void manualDeclare(List<Long> declareIds) {
        record("manualDeclare", declareIds);
    }

    public static void manualPay(List<Long> declareIds) {
        record("manualPay", declareIds);
    }

    public static void cancelDeclare(List<Long> declareIds) {
        record("cancelDeclare", declareIds);
    }

    private static void record(String operation, List<Long> declareIds) {
        for (Long id : declareIds) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("operation", operation);
            row.put("sbbid", id);
            row.put("createtime", new Date());
            Store.insert(CALLS, row);
        }
    }
}
