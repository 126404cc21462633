/*
 * Drives the szyh jobs through JobTest's run with MSP on declarations 5021 and 5022 and checks
 * what they leave behind: declare and pay status, record statuses, voucher rows with their
 * attachments, and the approval card. Most flows come in pairs, a directdeclare job followed by a
 * refresh job. The helper declare() runs the basic pair for tests that need a declared period, and
 * voucherOfAnUndeclaredPeriodFails shows that sbbfile fails without it. Vouchers are verified by
 * reading the attachment back through the attachment file service, checking its first twelve bytes
 * and its final text line. Error codes from run are compared as strings, and a single refresh can
 * take two calls: in the approval test the first returns "2" and the second returns "4".
 */
package kd.taxc.tsate.msmessage.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.taxc.tsate.JobTest;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/** The szyh jobs on declarations 5021 (2300.00) and 5022 (0.50) of org 5001 (records 5011-5016). */
class SzyhTest extends JobTest {

    /**
     * Runs the declare job and then its refresh, in that order, leaving a declared period for the
     * voucher and approval tests.
     */
    private static void declare() {
        run(MSP, "szyh_directdeclare");
        run(MSP, "szyh_refresh");
    }

    /** The voucher row saved for the record, filed in April, with the served PDF file byte for byte as its attachment. */
    private static void assertVoucherSaved(long recordId) throws IOException {
        // The record must reach "2" before its voucher is examined.
        assertEquals("2", status(recordId));
        DynamicObject voucher = rows("tsate_sbpz_admin", "id,name,sbqj", "recordid", recordId)[0];
        // The period is formatted as year-month, so the day stored in sbqj does not affect the
        // check.
        assertEquals("2024-04", new SimpleDateFormat("yyyy-MM").format(voucher.getDate("sbqj")));
        DynamicObject[] attachments = rows("bos_attachment", "url", "pkid", voucher.getLong("id"));
        // Exactly one attachment per voucher; a second save for the same voucher would fail here.
        assertEquals(1, attachments.length);
        byte[] file = IOUtils.toByteArray(FileServiceFactory.getAttachmentFileService().getInputStream(attachments[0].getString("url")));
        // Arrays.copyOf pads with zeros when the file is shorter than twelve bytes, so a short
        // file fails the comparison rather than throwing.
        assertArrayEquals(new byte[]{'%', 'P', 'D', 'F', '-', '1', '.', '4', '\n', '%', (byte) 0xE2, (byte) 0xE3}, Arrays.copyOf(file, 12));
        // Decodes the whole file as UTF-8 and requires it to end with the 2300.00 tax line of
        // declaration 5021.
        assertTrue(new String(file, StandardCharsets.UTF_8).endsWith("增值税:2300.00\n"));
    }

    @Test
    void declareByFileThenRefreshThePendingFileNo() {
        // After directdeclare, 5021 is "declaring"; only the refresh moves it to "declared".
        assertEquals("2", run(MSP, "szyh_directdeclare").getErrorCode());
        assertEquals("declaring", row("tcvat_nsrxx", 5021).getString("declarestatus"));
        assertEquals("4", run(MSP, "szyh_refresh").getErrorCode());
        assertEquals("declared", row("tcvat_nsrxx", 5021).getString("declarestatus"));
        assertEquals("2", status(5011));
        // The status info row is looked up by sbbid as the string "5021".
        DynamicObject request = rows("tsate_declare_status_info", "requestid,executestatus", "sbbid", "5021")[0];
        assertTrue(request.getString("requestid").startsWith("T"));
        assertEquals("2", request.getString("executestatus"));
    }

    @Test
    void ccxwsDeclaresTheTemplateOfItsFirstSubTax() {
        run(MSP, "szyh_ccxws_directdeclare");
        assertEquals("4", run(MSP, "szyh_ccxws_refresh").getErrorCode());
        // The property-tax job files a single template whose TaxAmount names its first sub-tax;
        // the stamp-duty variant then writes its own amount into record 5018.
        assertTrue(row("tsate_declare_record", 5017).getString("detaillog_tag").contains("<TaxAmount>房产税及城镇土地使用税:120.00</TaxAmount>"));
        run(MSP, "szyh_ccxws_yhs_directdeclare");
        assertTrue(row("tsate_declare_record", 5018).getString("detaillog_tag").contains("<TaxAmount>印花税:15.00</TaxAmount>"));
    }

    @Test
    void otherFeesAreDeclaredItemByItemAndPaid() {
        run(MSP, "szyh_qtsf_directdeclare");
        assertEquals("4", run(MSP, "szyh_qtsf_refresh").getErrorCode());
        assertEquals("declared", row("tcvat_nsrxx", 5025).getString("declarestatus"));
        // Fastpay runs after the fee refresh, once 5025 is declared, and moves its pay status to
        // "paid".
        assertEquals("4", run(MSP, "szyh_qtsf_fastpay").getErrorCode());
        assertEquals("paid", row("tcvat_nsrxx", 5025).getString("paystatus"));
    }

    @Test
    void oneFailedFeeItemFailsTheDeclaration() {
        set("tcvat_nsrxx", "id", 5025L, "bqybtse", new BigDecimal("-20.00"));
        run(MSP, "szyh_qtsf_directdeclare");
        ApiResult refresh = run(MSP, "szyh_qtsf_refresh");
        assertEquals("fail", refresh.getErrorCode());
        assertTrue(refresh.getMessage().contains("工会经费金额不能为负数"), refresh.getMessage());
        assertEquals("declarefailed", row("tcvat_nsrxx", 5025).getString("declarestatus"));
    }

    @Test
    void nothingToPaySetsNopay() {
        run(MSP, "szyh_nopay_directdeclare");
        run(MSP, "szyh_nopay_refresh");
        // For the 0.50 declaration 5022, the fastpay refresh returns code "91" and sets the pay
        // status to "nopay".
        assertEquals("91", run(MSP, "szyh_nopay_fastpay_refresh").getErrorCode());
        assertEquals("nopay", row("tcvat_nsrxx", 5022).getString("paystatus"));
    }

    @Test
    void vouchersOnCloudccAndSzyhChannels() throws IOException {
        // Declares and pays first, then runs both voucher channels; records 5014 and 5015 each
        // need one saved voucher.
        declare();
        run(MSP, "szyh_fastpay");
        assertTrue(run(MSP, "szyh_wspz_cloudcc").getSuccess());
        assertTrue(run(MSP, "szyh_sbbfile").getSuccess());
        assertVoucherSaved(5014);
        assertVoucherSaved(5015);
    }

    @Test
    void voucherOfAnUndeclaredPeriodFails() {
        // Without a declared period, sbbfile fails, marks 5015 with "3" and leaves the voucher
        // table empty, which is counted with no filter.
        assertFalse(run(MSP, "szyh_sbbfile").getSuccess());
        assertEquals("3", status(5015));
        assertEquals(0, rows("tsate_sbpz_admin", "id", null, null).length);
    }

    @Test
    void approvalIsCollectedConvertedAndCompared() {
        declare();
        assertTrue(run(MSP, "szyh_sfzhdxx").getSuccess());
        assertEquals("2", run(MSP, "szyh_sfzhdxx_refresh").getErrorCode());
        // The same refresh job is run twice; only the second call returns "4", after which record
        // 5016 shows "2".
        assertEquals("4", run(MSP, "szyh_sfzhdxx_refresh").getErrorCode());
        assertEquals("2", status(5016));
        String card = rows("tctb_taxtype_card", "data", "org", 5001L)[0].getString("data");
        // The card of org 5001 must hold the converted approval rows under "sfzhdxx", starting
        // with the zzsxgmnsr item.
        assertTrue(card.contains("\"sfzhdxx\":[{\"zsxm\":\"zzsxgmnsr\""), card);
    }
}
