package kd.taxc.tsate.msmessage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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

/** The yzf jobs through the plug-ins, on declaration 6021 of org 6001 (records 6011-6016). */
class YzfTest {

    private static final String DDP = "kd.taxc.tsate.mservice.DirectDeclarePlugin";
    private static final String MSP = "kd.taxc.tsate.mservice.MessageSendPlugin";

    @BeforeEach
    void load() {
        Host.load("example/seed.json");
    }

    private static ApiResult call(String plugin, Object... kv) {
        Map<String, Object> params = new HashMap<>();
        params.put("businessId", "6021");
        for (int i = 0; i < kv.length; i += 2) {
            params.put((String) kv[i], kv[i + 1]);
        }
        if (MSP.equals(plugin)) {
            for (Object[] p : new Object[][]{{"supplier", "yzf"}, {"org", "6001"}, {"nsrsbh", "91110105MA6YZF6001"}, {"type", "zzsxgmnsr"},
                    {"skssqq", "2024-01-01"}, {"skssqz", "2024-03-31"}, {"messageId", "m"}, {"transrc", "web"}, {"sbdq", "110105"}}) {
                params.putIfAbsent((String) p[0], p[1]);
            }
        }
        return (ApiResult) Host.call(plugin, params);
    }

    private static DynamicObject row(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void declarePayAndUndo() {
        ApiResult declared = call(DDP, "key", "directdeclare", "recordid", 6011L);
        assertEquals("4", declared.getErrorCode(), declared.getMessage());
        assertEquals("declared", row("tcvat_nsrxx", 6021).getString("declarestatus"));
        assertEquals("2", row("tsate_declare_record", 6011).getString("executestatus"));
        assertNotNull(row("tsate_declare_record", 6011).getString("piclog"));
        assertNotNull(BusinessDataServiceHelper.loadSingle("tsate_declare_register", "authorizationcode",
                new QFilter[]{new QFilter("nsrsbh", "=", "91110105MA6YZF6001")}));

        ApiResult refused = call(MSP, "key", "fastpay", "recordid", 6012L, "ybtse", "1000.00");
        assertFalse(refused.getSuccess());
        assertEquals("payfailed", row("tcvat_nsrxx", 6021).getString("paystatus"));

        assertEquals("4", call(DDP, "key", "fastpay", "recordid", 6012L).getErrorCode());
        assertEquals("paid", row("tcvat_nsrxx", 6021).getString("paystatus"));

        assertEquals("2", call(DDP, "key", "undo", "recordid", 6013L).getErrorCode());
        assertEquals("4", call(DDP, "key", "undo", "recordid", 6013L, "isQuery", true).getErrorCode());
        assertEquals("editing", row("tcvat_nsrxx", 6021).getString("declarestatus"));
        assertEquals("unpaid", row("tcvat_nsrxx", 6021).getString("paystatus"));
        assertEquals(1, BusinessDataServiceHelper.load("bdtaxr_deferpay_call", "id",
                new QFilter[]{new QFilter("operation", "=", "cancelDeclare")}).length);
    }

    @Test
    void verifyRegistersThenSendsTheIdentityAgain() {
        assertEquals("注册成功", call(DDP, "key", "verify", "recordid", 6014L).getMessage());
        assertEquals("企业信息已更新", call(DDP, "key", "verify", "recordid", 6014L).getMessage());
    }

    @Test
    void voucherFilesAreSaved() {
        call(DDP, "key", "directdeclare", "recordid", 6011L);
        assertTrue(call(MSP, "key", "wspz", "wspz", "完税凭证", "recordid", 6015L).getSuccess());
        assertEquals("2", row("tsate_declare_record", 6015).getString("executestatus"));
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("tsate_sbpz_admin", "id,name",
                new QFilter[]{new QFilter("recordid", "=", 6015L)});
        assertEquals("完税凭证-001.txt", vouchers[0].getString("name"));
        assertEquals(1, BusinessDataServiceHelper.load("bos_attachment", "id",
                new QFilter[]{new QFilter("pkid", "=", vouchers[0].getLong("id"))}).length);
    }

    @Test
    void approvalIsDownloadedConvertedAndCompared() {
        call(MSP, "key", "sfzhdxx", "recordid", 6016L, "businessId", "");
        assertEquals("4", call(MSP, "key", "sfzhdxx", "recordid", 6016L, "businessId", "", "isQuery", true).getErrorCode());
        assertEquals("2", row("tsate_declare_record", 6016).getString("executestatus"));
        String card = BusinessDataServiceHelper.load("tctb_taxtype_card", "data", new QFilter[]{new QFilter("org", "=", 6001L)})[0].getString("data");
        assertTrue(card.contains("\"nsqx\":\"season\"") && card.contains("\"levytype\":\"zxsb\""), card);
    }

    @Test
    void busySupplierIsAskedAgain() {
        ApiResult result = call(DDP, "key", "directdeclare", "recordid", 6011L, "messageId", "retry-" + System.nanoTime());
        assertEquals("4", result.getErrorCode(), result.getMessage());
        assertEquals("declared", row("tcvat_nsrxx", 6021).getString("declarestatus"));
    }

    @Test
    void taxpayerWithoutIdentityDataFails() {
        call(MSP, "key", "directdeclare", "recordid", 6011L, "nsrsbh", "91110105MA6YZF6099");
        assertEquals("declarefailed", row("tcvat_nsrxx", 6021).getString("declarestatus"));
        assertEquals("3", row("tsate_declare_record", 6011).getString("executestatus"));
    }
}
