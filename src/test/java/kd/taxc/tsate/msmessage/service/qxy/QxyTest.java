/*
 * Tests the qxy jobs through startAndRefresh or direct run calls: company verification,
 * certificate and declaration files, bureau declare status, tax-type approvals, and two
 * service-level cases. Verification registers a company whose id is kept as authorizationcode in
 * tsate_company_info; company() requires exactly one row for taxpayer B, so a second verify must
 * reuse that row. Bureau-status tests change businessId, the period or the type, and expect either
 * the declaration to be kept, the declaration to be reset with one deferred-pay call, or record
 * 7011 to fail with the no-form message. The last two tests call AbstractQxyBaseService and the
 * reply beans directly.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.JobTest;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepDeclareTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.service.AbstractQxyBaseService;

import org.junit.jupiter.api.Test;

/** The qxy jobs: each starts a task; the first refresh sees it running, the next one finishes it. */
class QxyTest extends JobTest {

    private static final String B = "91440101MA5QXY7002";

    /** The qxy company id kept for taxpayer B (one row). */
    private static String company() {
        // Asserting a single row also checks that verifying again does not register a second
        // company.
        DynamicObject[] companies = rows("tsate_company_info", "authorizationcode", "nsrsbh", B);
        assertEquals(1, companies.length);
        return companies[0].getString("authorizationcode");
    }

    /** The verification record that qxy_verify opens (qxy_verify_refresh names it). */
    private static DynamicObject verifyRecord() {
        // Takes the first record whose executetype is SJYZ.
        return rows("tsate_declare_record", "id,executestatus,detaillog", "executetype", "SJYZ")[0];
    }

    @Test
    void verifyRegistersCompanyAndPassesLoginCheck() {
        startAndRefresh("qxy_verify");
        // The registered company id is checked only by its "AGG" prefix.
        assertTrue(company().startsWith("AGG"));
        assertEquals("2", verifyRecord().getString("executestatus"));
    }

    @Test
    void changedLoginIsSentToSameCompanyAndFailsItsCheck() {
        run(MSP, "qxy_verify");
        String company = company();
        set("tsate_declare_identity", "id", 7002L, "password", "");
        run(MSP, "qxy_verify");
        assertEquals(company, company());
        run(MSP, "qxy_verify_refresh");
        run(MSP, "qxy_verify_refresh");
        DynamicObject record = verifyRecord();
        assertEquals("3", record.getString("executestatus"));
        assertTrue(record.getString("detaillog").contains("企业账号或密码为空"), record.getString("detaillog"));
    }

    @Test
    void refusedRegistrationKeepsNoCompany() {
        set("tsate_param_setting", "key", "qxy_app_secret", "value", "wrong");
        ApiResult result = run(MSP, "qxy_verify");
        assertFalse(result.getSuccess());
        assertTrue(result.getMessage().contains("签名校验失败"), result.getMessage());
        assertEquals(0, rows("tsate_company_info", "id", "nsrsbh", B).length);
    }

    @Test
    void taxPaidCertificateAndDeclarationFileAreSaved() {
        // Calls load before each job; each job must leave exactly one .txt file for record 7011.
        for (String job : new String[]{"qxy_wspz", "qxy_sbbfile"}) {
            load();
            startAndRefresh(job);
            assertEquals("2", status(7011));
            DynamicObject[] files = rows("tsate_sbpz_admin", "id,name", "recordid", 7011L);
            assertEquals(1, files.length);
            assertTrue(files[0].getString("name").endsWith(".txt"));
        }
    }

    @Test
    void unpaidTaxHasNoCertificate() {
        // The stamp-duty type has unpaid tax, so the certificate job fails record 7011 and saves
        // no file.
        startAndRefresh("qxy_wspz", "type", "yhs");
        assertEquals("3", status(7011));
        assertTrue(row("tsate_declare_record", 7011).getString("detaillog").contains("税款未缴纳"));
        assertEquals(0, rows("tsate_sbpz_admin", "id", "recordid", 7011L).length);
    }

    @Test
    void bureauDeclaredKeepsDeclaration() {
        startAndRefresh("qxy_tbzt");
        assertEquals("2", status(7011));
        assertEquals("declared", row("tctb_declare_main", 7021).getString("declarestatus"));
    }

    @Test
    void bureauUndeclaredResetsDeclaration() {
        // For declaration 7022 in the second quarter, the bureau reports it undeclared, so it is
        // reset to editing/unpaid with exactly one deferred-pay call.
        startAndRefresh("qxy_tbzt", "businessId", "7022", "skssqq", "2024-04-01", "skssqz", "2024-06-30");
        assertEquals("2", status(7011));
        DynamicObject declare = row("tctb_declare_main", 7022);
        assertEquals("editing", declare.getString("declarestatus"));
        assertEquals("unpaid", declare.getString("paystatus"));
        assertEquals(1, rows("bdtaxr_deferpay_call", "id", "sbbid", 7022L).length);
    }

    @Test
    void bureauWithoutThePeriodsFormFailsTheRecord() {
        startAndRefresh("qxy_tbzt", "businessId", "7023", "type", "ccxws");
        assertEquals("3", status(7011));
        assertTrue(row("tsate_declare_record", 7011).getString("detaillog").contains("无对应属期申报表"));
    }

    @Test
    void halfYearPeriodIsLookedUpAtTheBureau() {
        // Only the period end is changed, giving a half-year period for which the bureau has no
        // form.
        startAndRefresh("qxy_tbzt", "skssqz", "2024-06-30");
        assertEquals("3", status(7011));
        assertTrue(row("tsate_declare_record", 7011).getString("detaillog").contains("无对应属期申报表"));
    }

    @Test
    void taxTypeApprovalsAreSavedAndCompared() {
        startAndRefresh("qxy_sfzhdxx");
        assertEquals("2", status(7011));
        DynamicObject card = rows("tctb_taxtype_card", "id,org,data,compared", null, null)[0];
        assertEquals(7001L, card.getLong("org"));
        // The card is stored for org 7001 and marked compared "1", with "season" and "zxsb" in its
        // data.
        assertEquals("1", card.getString("compared"));
        assertTrue(card.getString("data").contains("\"nsqx\":\"season\"") && card.getString("data").contains("zxsb"), card.getString("data"));
    }

    @Test
    void startedTaskWithoutTaskIdFailsItsRecord() {
        SBMessageBaseVo vo = new SBMessageBaseVo();
        vo.setId(7011L);
        // The anonymous subclass returns a RepTaskData with no task id, so sendTask reports
        // failure and record 7011 gets "3".
        TaxResult<?> result = new AbstractQxyBaseService() {
            @Override
            public TaxResult<RepTaskData> getTaskResult(SBMessageBaseVo vo) {
                return new TaxResult<>(new RepTaskData());
            }
        }.sendTask(vo);
        assertFalse(result.isSuccess());
        assertEquals("3", status(7011));
    }

    @Test
    void repliesAreParsedWhateverTheyLack() {
        RepDeclareTaskData tasks = new RepDeclareTaskData();
        // The first task has no detail and the second has one with a screenshot; parse must accept
        // both, and getScreenUrl("T2") returns only its own path.
        tasks.parse(JSON.parseObject("{\"success\":true,\"code\":\"SUCCESS\",\"data\":[{\"taskId\":\"T1\"},"
                + "{\"taskId\":\"T2\",\"detail\":[{\"code\":\"2000\",\"screenshot\":\"/s/T2.png\"}]}]}"));
        assertEquals(Collections.singletonList("/s/T2.png"), tasks.getScreenUrl("T2"));
        RepData noFlag = new RepData();
        // A reply with code SUCCESS but no success flag parses to getSuccess false.
        noFlag.parse(JSON.parseObject("{\"code\":\"SUCCESS\"}"));
        assertFalse(noFlag.getSuccess());
    }
}
