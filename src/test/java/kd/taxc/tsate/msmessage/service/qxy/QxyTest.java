package kd.taxc.tsate.msmessage.service.qxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The qxy jobs through MessageSendPlugin: each starts a task; the first refresh sees it running, the next one finishes it. */
class QxyTest {

    private static final String A = "91440300MA5QXY7001";
    private static final String B = "91440101MA5QXY7002";

    @BeforeEach
    void load() {
        Host.load("example/seed.json");
    }

    private static ApiResult call(String key, String nsrsbh, boolean isQuery, String... kv) {
        Map<String, Object> params = new HashMap<>();
        params.put("key", key);
        params.put("supplier", "qxy");
        params.put("nsrsbh", nsrsbh);
        params.put("isQuery", isQuery);
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        return (ApiResult) Host.call("kd.taxc.tsate.mservice.MessageSendPlugin", params);
    }

    /** Starts the job on record 7011 of org A, then refreshes twice; answers the record. */
    private static DynamicObject run(String key, String... kv) {
        String[] all = new String[kv.length + 4];
        System.arraycopy(new String[]{"org", "7001", "recordid", "7011"}, 0, all, 0, 4);
        System.arraycopy(kv, 0, all, 4, kv.length);
        ApiResult start = call(key, A, false, all);
        assertTrue(start.getSuccess(), start.getMessage());
        assertEquals("2", call(key, A, true, all).getErrorCode());
        call(key, A, true, all);
        return BusinessDataServiceHelper.loadSingle(7011L, "tsate_declare_record");
    }

    private static String[] q1(String type) {
        return new String[]{"businessId", "7021", "type", type, "skssqq", "2024-01-01", "skssqz", "2024-03-31"};
    }

    private static DynamicObject[] rows(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter(field, "=", value)});
    }

    private static void set(String entity, long id, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static DynamicObject verify() {
        ApiResult result = call("verify", B, false, "org", "7002", "sbdq", "440106");
        assertTrue(result.getSuccess(), result.getMessage());
        DynamicObject company = BusinessDataServiceHelper.loadSingle("tsate_company_info", "authorizationcode",
                new QFilter[]{new QFilter("nsrsbh", "=", B)});
        assertTrue(company.getString("authorizationcode").startsWith("AGG"));
        return BusinessDataServiceHelper.load("tsate_declare_record", "id,executestatus",
                new QFilter[]{new QFilter("executetype", "=", "SJYZ")})[0];
    }

    private static DynamicObject refreshVerify(DynamicObject record) {
        String id = record.getString("id");
        assertEquals("2", call("verify", B, true, "recordid", id).getErrorCode());
        call("verify", B, true, "recordid", id);
        return BusinessDataServiceHelper.loadSingle(record.getLong("id"), "tsate_declare_record");
    }

    @Test
    void verifyRegistersCompanyAndPassesLoginCheck() {
        assertEquals("2", refreshVerify(verify()).getString("executestatus"));
    }

    @Test
    void changedLoginIsSentToSameCompanyAndFailsItsCheck() {
        DynamicObject record = verify();
        set("tsate_declare_identity", 7002L, "password", "");
        verify();
        DynamicObject done = refreshVerify(record);
        assertEquals("3", done.getString("executestatus"));
        assertTrue(done.getString("detaillog").contains("企业账号或密码为空"), done.getString("detaillog"));
    }

    @Test
    void wrongSignatureIsRefused() {
        DynamicObject secret = BusinessDataServiceHelper.load("tsate_param_setting", "id,key,value",
                new QFilter[]{new QFilter("key", "=", "qxy_app_secret")})[0];
        set("tsate_param_setting", secret.getLong("id"), "value", "wrong");
        ApiResult result = call("verify", B, false, "org", "7002", "sbdq", "440106");
        assertFalse(result.getSuccess());
        assertTrue(result.getMessage().contains("签名校验失败"), result.getMessage());
        assertEquals(0, rows("tsate_company_info", "nsrsbh", B).length);
    }

    @Test
    void taxPaidCertificateIsSaved() {
        assertEquals("2", run("wspz", q1("zzsxgmnsr")).getString("executestatus"));
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("tsate_sbpz_admin", "id,name,declaretype",
                new QFilter[]{new QFilter("recordid", "=", 7011L)});
        assertEquals(1, vouchers.length);
        assertTrue(vouchers[0].getString("name").endsWith(".txt"));
    }

    @Test
    void unpaidTaxHasNoCertificate() {
        DynamicObject record = run("wspz", q1("yhs"));
        assertEquals("3", record.getString("executestatus"));
        assertTrue(record.getString("detaillog").contains("税款未缴纳"), record.getString("detaillog"));
        assertEquals(0, rows("tsate_sbpz_admin", "recordid", 7011L).length);
    }

    @Test
    void pastDeclarationFileIsSaved() {
        assertEquals("2", run("sbbfile", q1("zzsxgmnsr")).getString("executestatus"));
        assertEquals(1, rows("tsate_sbpz_admin", "recordid", 7011L).length);
    }

    @Test
    void bureauDeclaredKeepsDeclaration() {
        assertEquals("2", run("tbzt", q1("zzsxgmnsr")).getString("executestatus"));
        assertEquals("declared", BusinessDataServiceHelper.loadSingle(7021L, "tctb_declare_main").getString("declarestatus"));
    }

    @Test
    void bureauUndeclaredResetsDeclaration() {
        DynamicObject record = run("tbzt", "businessId", "7022", "type", "zzsxgmnsr", "skssqq", "2024-04-01", "skssqz", "2024-06-30");
        assertEquals("2", record.getString("executestatus"));
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(7022L, "tctb_declare_main");
        assertEquals("editing", declare.getString("declarestatus"));
        assertEquals("unpaid", declare.getString("paystatus"));
        assertEquals(1, QueryServiceHelper.query("bdtaxr_deferpay_call", "operation",
                new QFilter[]{new QFilter("sbbid", "=", 7022L)}).size());
    }

    @Test
    void combinedPropertyTaxFailsWithMessage() {
        DynamicObject record = run("tbzt", "businessId", "7023", "type", "ccxws", "skssqq", "2024-01-01", "skssqz", "2024-03-31");
        assertEquals("3", record.getString("executestatus"));
        assertTrue(record.getString("detaillog").contains("无对应属期申报表"), record.getString("detaillog"));
    }

    @Test
    void taxTypeApprovalsAreSavedAndCompared() {
        assertEquals("2", run("sfzhdxx", "type", "zzsxgmnsr").getString("executestatus"));
        DynamicObject card = BusinessDataServiceHelper.load("tctb_taxtype_card", "id,org,data,compared", new QFilter[0])[0];
        assertEquals(7001L, card.getLong("org"));
        assertEquals("1", card.getString("compared"));
        assertTrue(card.getString("data").contains("\"nsqx\":\"season\"") && card.getString("data").contains("zxsb"), card.getString("data"));
    }
}
