/*
 * Exercises the cloudcc declare flow end to end through the message-send and direct-declare
 * plug-ins, with the seed reloaded before each test by JobTest. Tests assert the plug-ins' error
 * codes: "2" on submission, "4" on a final refresh, and "fail" or "e0006" on failure. They then
 * check the rows left behind: the declaration's declarestatus, the status-info request and the
 * declare record's executestatus. Several tests depend on call order, such as declaring and
 * refreshing before a payment.
 */
package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.JobTest;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.MessageService;

import org.junit.jupiter.api.Test;

class CloudccDeclareTest extends JobTest {

    /**
     * Takes the first status-info row for the sbbid and throws ArrayIndexOutOfBoundsException when
     * none exists.
     */
    private static DynamicObject request(String sbbid) {
        return rows("tsate_declare_status_info", "id,executestatus,requestid,org,type", "sbbid", sbbid)[0];
    }

    private static String declareStatus(long sbbid) {
        return row("tcvat_nsrxx", sbbid).getString("declarestatus");
    }

    @Test
    void directdeclareSubmitsAndRefreshWritesTheFinalStatus() {
        // Submission alone leaves the declaration "declaring" and the request at "1"; the sent
        // message is kept in detaillog_tag.
        assertEquals("2", run(MSP, "cloudcc_directdeclare").getErrorCode());
        assertEquals("declaring", declareStatus(3001));
        assertEquals("1", request("3001").getString("executestatus"));
        assertTrue(request("3001").getString("requestid").startsWith("T"));
        assertTrue(row("tsate_declare_record", 3101).getString("detaillog_tag").contains("<TaxAmount>增值税:1250.00</TaxAmount>"));

        // The refresh finishes the flow: declaration "declared", record "2" and request "2", with
        // a deallog beginning "FILE:".
        assertEquals("4", run(MSP, "cloudcc_refresh").getErrorCode());
        assertEquals("declared", declareStatus(3001));
        assertEquals("2", status(3101));
        assertTrue(row("tsate_declare_record", 3101).getString("deallog").startsWith("FILE:"));
        assertEquals("2", request("3001").getString("executestatus"));
    }

    @Test
    void ccxwsDeclaresTheTemplateOfItsFirstSubTax() {
        assertEquals("2", run(MSP, "cloudcc_ccxws_directdeclare").getErrorCode());
        // The tag text carries the combined tax name taken from the template of the first sub-tax.
        assertTrue(row("tsate_declare_record", 3108).getString("detaillog_tag").contains("<TaxAmount>房产税及城镇土地使用税:60.00</TaxAmount>"));
        assertEquals("4", run(MSP, "cloudcc_ccxws_refresh").getErrorCode());
        assertEquals("declared", declareStatus(3004));
    }

    @Test
    void refreshOfAPeriodNotYetEndedFails() {
        // businessId and recordid override the call file to point at declaration 3002 and record
        // 3102; both calls need the same overrides so that the refresh finds the request.
        run(MSP, "cloudcc_directdeclare", "businessId", "3002", "recordid", "3102");
        assertEquals("fail", run(MSP, "cloudcc_refresh", "businessId", "3002", "recordid", "3102").getErrorCode());
        assertEquals("declarefailed", declareStatus(3002));
        assertEquals("3", status(3102));
        assertEquals("3", request("3002").getString("executestatus"));
    }

    @Test
    void refusedDeclarationFails() {
        set("tsate_param_setting", "key", "cloudcc_access_password", "value", "wrong");
        // With a wrong password stored, the signature is refused and the refusal text reaches
        // detaillog.
        assertEquals("fail", run(MSP, "cloudcc_directdeclare").getErrorCode());
        assertEquals("declarefailed", declareStatus(3001));
        assertTrue(row("tsate_declare_record", 3101).getString("detaillog").contains("签名校验失败"));
    }

    @Test
    void fastpayPaysTheDeclaredAmount() {
        run(MSP, "cloudcc_directdeclare");
        run(MSP, "cloudcc_refresh");
        // The payment works here only because declare and refresh have already left a declared
        // request.
        assertEquals("4", run(MSP, "cloudcc_fastpay").getErrorCode());
        assertEquals("paid", row("tcvat_nsrxx", 3001).getString("paystatus"));
        assertEquals("2", status(3104));
        // A payment refresh polls the declared request that the payment reused.
        assertEquals("4", run(MSP, "cloudcc_fastpay_refresh").getErrorCode());
    }

    @Test
    void fastpayWithoutADeclaredRequestOrOfAnotherAmountFails() {
        // Before any declaration, the payment fails, marking paystatus "payfailed" and record 3104
        // "3".
        assertEquals("fail", run(MSP, "cloudcc_fastpay").getErrorCode());
        assertEquals("payfailed", row("tcvat_nsrxx", 3001).getString("paystatus"));
        assertEquals("3", status(3104));
        run(MSP, "cloudcc_directdeclare");
        run(MSP, "cloudcc_refresh");
        // This ybtse differs from the declared 1250.00, so the payment is refused with the
        // mismatch message.
        ApiResult other = run(MSP, "cloudcc_fastpay", "ybtse", "1000.00");
        assertEquals("fail", other.getErrorCode());
        assertEquals("申报税额不一致", other.getMessage());
    }

    @Test
    void verifyWithOrgAloneAndScreenshotMarkTheirRecordsFailed() {
        // org without nsrsbh: the plug-in takes the org's tax number (an empty one answers e0006)
        assertNotEquals("e0006", run(MSP, "cloudcc_org_nsrsbh").getErrorCode());
        // The call's result is not asserted; only the failed status of the two records is checked.
        run(MSP, "cloudcc_sbjt");
        assertEquals("3", status(3105));
        assertEquals("3", status(3106));
    }

    @Test
    void missingRequiredFieldAnswersE0006AndFailsTheDeclaration() {
        ApiResult result = run(MSP, "cloudcc_missing_field");
        assertEquals("e0006", result.getErrorCode());
        assertTrue(result.getMessage().contains("transrc"));
        assertEquals("declarefailed", declareStatus(3001));
        assertEquals("3", status(3101));
    }

    @Test
    void supplierWithoutServiceEndsInThePluginErrorPath() {
        // A supplier without a service fails and leaves record 3101 at "1"; a non-numeric ybtse or
        // businessId also fails.
        assertEquals("fail", run(MSP, "cloudcc_directdeclare", "supplier", "zwy").getErrorCode());
        assertEquals("1", status(3101));
        assertFalse(run(MSP, "cloudcc_directdeclare", "ybtse", "12a").getSuccess());
        ApiResult badId = run(DDP, "cloudcc_ddp_directdeclare", "businessId", "12a");
        assertFalse(badId.getSuccess());
        assertEquals("fail", badId.getErrorCode());
    }

    @Test
    void directDeclarePluginTakesTheDeclarationFromTheStore() {
        // The direct-declare plug-in takes org and type from the stored declaration rather than
        // from the call.
        assertEquals("2", run(DDP, "cloudcc_ddp_directdeclare").getErrorCode());
        assertEquals("3201", request("3001").getString("org"));
        assertEquals("zzsxgmnsr", request("3001").getString("type"));
    }

    @Test
    void ccxwsDeclarationUsesTheTemplateOfItsSubTax() {
        run(DDP, "cloudcc_ddp_ccxws");
        assertTrue(row("tsate_declare_record", 3103).getString("detaillog_tag").contains("<TaxAmount>印花税:30.00</TaxAmount>"));
    }

    @Test
    void buildCcxwsTaxTypeUsesThePeriodForZwyAndTheSubTaxesForYzf() {
        // Calls the helper directly: for zwy the business type carries a period suffix, for yzf it
        // is the sub-tax alone.
        SBMessageBaseVo zwy = new SBMessageBaseVo();
        SupplierTaskServiceHelper.buildCcxwsTaxType(3003L, zwy, "zwy");
        assertEquals("yhs_season", zwy.getBusinessType());
        SBMessageBaseVo yzf = new SBMessageBaseVo();
        SupplierTaskServiceHelper.buildCcxwsTaxType(3003L, yzf, "yzf");
        assertEquals("yhs", yzf.getBusinessType());
    }

    @Test
    void exportDeclarationDownloadFetchesNothingAndFailsTheRecord() {
        // The call answers "success" even though the record ends at "3", with a log naming the
        // export declaration.
        assertEquals("success", run(MSP, "ckbgdxz").getErrorCode());
        assertEquals("3", status(3107));
        assertTrue(row("tsate_declare_record", 3107).getString("detaillog").contains("出口报关单"));
    }

    @Test
    void collectionGivesTheDeclarationAndTemplatesCalculate() throws Exception {
        MessageSend declare = new MessageSend();
        declare.setMsgtype("declare");
        declare.setBusinessid("3001");
        // Collected keys join the table name, a number and the field name, for example
        // tcvat_nsrxx_1_bqybtse for bqybtse.
        Map<Object, Object> collected = MessageService.collectionWithoutTemplate(declare, "91110000MA01C32010");
        assertEquals("1250.00", collected.get("tcvat_nsrxx_1_bqybtse"));
        assertEquals("2024-03-31", collected.get("tcvat_nsrxx_1_skssqz"));
        MessageSend cal = new MessageSend();
        cal.setMsgtype("verification");
        cal.setBusinesstype("cal");
        cal.setSupplier("kd");
        Map<String, Object> data = new HashMap<>();
        data.put("a", "10");
        data.put("b", "2.5");
        // The output for type cal and supplier kd, with a=10 and b=2.5, is compared after trimming
        // as pipe-separated text.
        assertEquals("12.0|12.5|25.0", MessageService.collectionHistoryData(cal, data, "").trim());
        cal.setBusinesstype("div");
        data.put("b", "3");
        data.put("c", "none");
        String third = "3.333333333333333333333333333333333";
        // For "div", the added c appears unchanged as "none" at the end of the output.
        assertEquals(third + "||" + third + "|none", MessageService.collectionHistoryData(cal, data, "").trim());
    }
}
