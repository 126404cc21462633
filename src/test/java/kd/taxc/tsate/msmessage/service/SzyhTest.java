package kd.taxc.tsate.msmessage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The szyh jobs through the plug-ins, on declarations 5021 (2300.00) and 5022 (0.50) of org 5001 (records 5011-5016). */
class SzyhTest {

    private static final String DDP = "kd.taxc.tsate.mservice.DirectDeclarePlugin";
    private static final String MSP = "kd.taxc.tsate.mservice.MessageSendPlugin";

    @BeforeEach
    void load() {
        Host.load("example/seed.json");
    }

    private static ApiResult call(String plugin, Object... kv) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put((String) kv[i], kv[i + 1]);
        }
        if (MSP.equals(plugin)) {
            for (Object[] p : new Object[][]{{"org", "5001"}, {"nsrsbh", "91320100MA5SZY5001"}, {"type", "zzsxgmnsr"},
                    {"skssqq", "2024-01-01"}, {"skssqz", "2024-03-31"}}) {
                params.putIfAbsent((String) p[0], p[1]);
            }
        }
        return (ApiResult) Host.call(plugin, params);
    }

    private static String field(String entity, long id, String field) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getString(field);
    }

    /** Submits the declaration file (first poll: being declared), then refreshes it (declared). */
    private static void declare(long sbbid, long recordId) {
        assertEquals("2", call(DDP, "key", "directdeclare", "businessId", sbbid, "recordid", recordId).getErrorCode());
        assertEquals("declaring", field("tcvat_nsrxx", sbbid, "declarestatus"));
        assertEquals("4", call(DDP, "key", "directdeclare", "businessId", sbbid, "recordid", recordId, "isQuery", true).getErrorCode());
        assertEquals("declared", field("tcvat_nsrxx", sbbid, "declarestatus"));
        assertEquals("2", field("tsate_declare_record", recordId, "executestatus"));
        DynamicObject request = BusinessDataServiceHelper.loadSingle("tsate_declare_status_info", "requestid,executestatus",
                new QFilter[]{new QFilter("sbbid", "=", String.valueOf(sbbid))});
        assertTrue(request.getString("requestid").startsWith("T"));
        assertEquals("2", request.getString("executestatus"));
    }

    @Test
    void declareByFileAndNothingToPay() {
        declare(5022L, 5012L);
        assertEquals("91", call(DDP, "key", "fastpay", "businessId", 5022L, "recordid", 5012L, "isQuery", true).getErrorCode());
        assertEquals("nopay", field("tcvat_nsrxx", 5022L, "paystatus"));
    }

    @Test
    void vouchersOnCloudccAndSzyhChannels() {
        declare(5021L, 5011L);
        assertEquals("4", call(DDP, "key", "fastpay", "businessId", 5021L, "recordid", 5013L).getErrorCode());
        assertTrue(call(MSP, "key", "wspz", "wspz", "完税凭证", "supplier", "cloudcc", "recordid", 5014L).getSuccess());
        assertTrue(call(MSP, "key", "sbbfile", "sbbfile", "申报表文件", "supplier", "szyh", "recordid", 5015L).getSuccess());
        for (long recordId : new long[]{5014L, 5015L}) {
            assertEquals("2", field("tsate_declare_record", recordId, "executestatus"));
            DynamicObject[] vouchers = BusinessDataServiceHelper.load("tsate_sbpz_admin", "id,name",
                    new QFilter[]{new QFilter("recordid", "=", recordId)});
            assertEquals(1, BusinessDataServiceHelper.load("bos_attachment", "id",
                    new QFilter[]{new QFilter("pkid", "=", vouchers[0].getLong("id"))}).length);
        }
    }

    @Test
    void voucherOfAnUnpaidMonthFails() {
        ApiResult result = call(MSP, "key", "wspz", "wspz", "完税凭证", "supplier", "szyh", "recordid", 5014L, "skssqz", "2023-12-31");
        assertEquals(false, result.getSuccess());
        assertEquals("3", field("tsate_declare_record", 5014L, "executestatus"));
        assertEquals(0, BusinessDataServiceHelper.load("tsate_sbpz_admin", "id", new QFilter[0]).length);
    }

    @Test
    void approvalIsCollectedConvertedAndCompared() {
        declare(5021L, 5011L);
        assertTrue(call(MSP, "key", "sfzhdxx", "supplier", "szyh", "recordid", 5016L).getSuccess());
        assertEquals("2", call(MSP, "key", "sfzhdxx", "supplier", "szyh", "recordid", 5016L, "isQuery", true).getErrorCode());
        assertEquals("4", call(MSP, "key", "sfzhdxx", "supplier", "szyh", "recordid", 5016L, "isQuery", true).getErrorCode());
        assertEquals("2", field("tsate_declare_record", 5016L, "executestatus"));
        String card = BusinessDataServiceHelper.load("tctb_taxtype_card", "data", new QFilter[]{new QFilter("org", "=", 5001L)})[0].getString("data");
        assertTrue(card.contains("\"zsxm\":\"zzsxgmnsr\""), card);
    }
}
