package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.MessageService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CloudccDeclareTest {

    private static final String MSP = "kd.taxc.tsate.mservice.MessageSendPlugin";
    private static final String DDP = "kd.taxc.tsate.mservice.DirectDeclarePlugin";

    @BeforeEach
    void load() {
        Host.load("example/seed.json");
    }

    static ApiResult run(String plugin, String callFile, Object... keyValues) {
        try {
            Map<String, Object> call = JSON.parseObject(new String(Files.readAllBytes(Paths.get("example/" + callFile + ".json")), StandardCharsets.UTF_8));
            for (int i = 0; i < keyValues.length; i += 2) {
                call.put((String) keyValues[i], keyValues[i + 1]);
            }
            return (ApiResult) Host.call(plugin, call);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static DynamicObject row(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static DynamicObject request(String sbbid) {
        return BusinessDataServiceHelper.loadSingle("tsate_declare_status_info", "id,executestatus,requestid,org,type",
                new QFilter[]{new QFilter("sbbid", "=", sbbid)});
    }

    @Test
    void directdeclareSubmitsTheMessageAndKeepsTheTaskPending() {
        ApiResult result = run(MSP, "cloudcc_directdeclare");
        assertEquals("2", result.getErrorCode());
        assertEquals("declaring", row("tcvat_nsrxx", 3001).getString("declarestatus"));
        DynamicObject request = request("3001");
        assertEquals("1", request.getString("executestatus"));
        assertTrue(request.getString("requestid").startsWith("T"));
        assertTrue(row("tsate_declare_record", 3101).getString("detaillog_tag").contains("<TaxAmount>增值税:1250.00</TaxAmount>"));
    }

    @Test
    void refreshWritesTheFinalStatus() {
        run(MSP, "cloudcc_directdeclare");
        assertEquals("4", run(MSP, "cloudcc_refresh").getErrorCode());
        assertEquals("declared", row("tcvat_nsrxx", 3001).getString("declarestatus"));
        DynamicObject record = row("tsate_declare_record", 3101);
        assertEquals("2", record.getString("executestatus"));
        assertTrue(record.getString("deallog").startsWith("FILE:"));
        assertEquals("2", request("3001").getString("executestatus"));
    }

    @Test
    void refreshOfAPeriodNotYetEndedFails() {
        run(MSP, "cloudcc_directdeclare", "businessId", "3002", "recordid", "3102");
        ApiResult result = run(MSP, "cloudcc_refresh", "businessId", "3002", "recordid", "3102");
        assertEquals("fail", result.getErrorCode());
        assertEquals("declarefailed", row("tcvat_nsrxx", 3002).getString("declarestatus"));
        assertEquals("3", row("tsate_declare_record", 3102).getString("executestatus"));
        assertEquals("3", request("3002").getString("executestatus"));
    }

    @Test
    void fastpayPaysTheDeclaredAmount() {
        run(MSP, "cloudcc_directdeclare");
        run(MSP, "cloudcc_refresh");
        assertEquals("4", run(MSP, "cloudcc_fastpay").getErrorCode());
        assertEquals("paid", row("tcvat_nsrxx", 3001).getString("paystatus"));
        assertEquals("2", row("tsate_declare_record", 3104).getString("executestatus"));
    }

    @Test
    void fastpayOfAnotherAmountFails() {
        run(MSP, "cloudcc_directdeclare");
        run(MSP, "cloudcc_refresh");
        assertEquals("fail", run(MSP, "cloudcc_fastpay", "ybtse", "1000.00").getErrorCode());
        assertEquals("payfailed", row("tcvat_nsrxx", 3001).getString("paystatus"));
        DynamicObject record = row("tsate_declare_record", 3104);
        assertEquals("3", record.getString("executestatus"));
        assertTrue(record.getString("detaillog").contains("申报税额不一致"), record.getString("detaillog"));
    }

    @Test
    void fastpayWithoutADeclaredRequestFails() {
        assertEquals("fail", run(MSP, "cloudcc_fastpay").getErrorCode());
        assertEquals("payfailed", row("tcvat_nsrxx", 3001).getString("paystatus"));
    }

    @Test
    void verifyAndScreenshotMarkTheRecordFailed() {
        run(MSP, "cloudcc_verify");
        run(MSP, "cloudcc_sbjt");
        assertEquals("3", row("tsate_declare_record", 3105).getString("executestatus"));
        assertEquals("3", row("tsate_declare_record", 3106).getString("executestatus"));
    }

    @Test
    void directDeclarePluginTakesTheDeclarationFromTheStore() {
        assertEquals("2", run(DDP, "cloudcc_ddp_directdeclare").getErrorCode());
        DynamicObject request = request("3001");
        assertEquals("3201", request.getString("org"));
        assertEquals("zzsxgmnsr", request.getString("type"));
    }

    @Test
    void ccxwsDeclarationUsesTheTemplateOfItsSubTax() {
        run(DDP, "cloudcc_ddp_ccxws");
        assertTrue(row("tsate_declare_record", 3103).getString("detaillog_tag").contains("<TaxAmount>印花税:30.00</TaxAmount>"));
    }

    @Test
    void buildCcxwsTaxTypeUsesThePeriodForZwyAndTheSubTaxesForYzf() {
        SBMessageBaseVo zwy = new SBMessageBaseVo();
        SupplierTaskServiceHelper.buildCcxwsTaxType(3003L, zwy, "zwy");
        assertEquals("yhs_season", zwy.getBusinessType());
        SBMessageBaseVo yzf = new SBMessageBaseVo();
        SupplierTaskServiceHelper.buildCcxwsTaxType(3003L, yzf, "yzf");
        assertEquals("yhs", yzf.getBusinessType());
    }

    @Test
    void missingRequiredFieldAnswersE0006AndFailsTheDeclaration() {
        ApiResult result = run(MSP, "cloudcc_missing_field");
        assertEquals("e0006", result.getErrorCode());
        assertTrue(result.getMessage().contains("transrc"));
        assertEquals("declarefailed", row("tcvat_nsrxx", 3001).getString("declarestatus"));
        assertEquals("3", row("tsate_declare_record", 3101).getString("executestatus"));
    }

    @Test
    void orgWithoutNsrsbhTakesTheTaxNumberOfTheOrg() {
        assertNotEquals("e0006", run(MSP, "cloudcc_org_nsrsbh").getErrorCode());
        assertEquals("3", row("tsate_declare_record", 3105).getString("executestatus"));
    }

    @Test
    void supplierWithoutServiceEndsInThePluginErrorPath() {
        assertEquals("success", run(MSP, "cloudcc_directdeclare", "supplier", "zwy").getErrorCode());
        assertEquals("1", row("tsate_declare_record", 3101).getString("executestatus"));
    }

    @Test
    void wrongSignatureIsRefused() {
        DynamicObject password = BusinessDataServiceHelper.loadSingle("tsate_param_setting", "id,key,value",
                new QFilter[]{new QFilter("key", "=", "cloudcc_access_password")});
        password.set("value", "wrong");
        SaveServiceHelper.save(new DynamicObject[]{password});
        assertEquals("fail", run(MSP, "cloudcc_directdeclare").getErrorCode());
        assertEquals("declarefailed", row("tcvat_nsrxx", 3001).getString("declarestatus"));
        assertTrue(row("tsate_declare_record", 3101).getString("detaillog").contains("签名校验失败"));
    }

    @Test
    void exportDeclarationDownloadFetchesNothingAndFailsTheRecord() {
        assertEquals("success", run(MSP, "ckbgdxz").getErrorCode());
        DynamicObject record = row("tsate_declare_record", 3107);
        assertEquals("3", record.getString("executestatus"));
        assertTrue(record.getString("detaillog").contains("出口报关单"));
    }

    @Test
    void collectionGivesTheDeclarationAndTemplatesCalculate() throws Exception {
        MessageSend declare = new MessageSend();
        declare.setMsgtype("declare");
        declare.setBusinessid("3001");
        Map<Object, Object> collected = MessageService.collectionWithoutTemplate(declare, "91110000MA01C32010");
        assertEquals("1250.00", collected.get("tcvat_nsrxx_1_bqybtse"));
        assertEquals("2024-03-31", collected.get("tcvat_nsrxx_1_skssqz"));
        MessageSend history = new MessageSend();
        history.setMsgtype("verification");
        history.setBusinesstype("cal");
        history.setSupplier("kd");
        Map<String, Object> data = new HashMap<>();
        data.put("a", "10");
        data.put("b", "2.5");
        assertEquals("12.0|12.5|25.0", MessageService.collectionHistoryData(history, data, "").trim());
    }
}
