package kd.taxc.tsate.msmessage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.JobTest;

import org.junit.jupiter.api.Test;

/** The szyh jobs on declarations 5021 (2300.00) and 5022 (0.50) of org 5001 (records 5011-5016). */
class SzyhTest extends JobTest {

    private static void declare() {
        run(MSP, "szyh_directdeclare");
        run(MSP, "szyh_refresh");
    }

    /** The voucher row saved for the record, with its attachment. */
    private static void assertVoucherSaved(long recordId) {
        assertEquals("2", status(recordId));
        DynamicObject[] vouchers = rows("tsate_sbpz_admin", "id,name", "recordid", recordId);
        assertEquals(1, rows("bos_attachment", "id", "pkid", vouchers[0].getLong("id")).length);
    }

    @Test
    void declareByFileThenRefreshThePendingFileNo() {
        assertEquals("2", run(MSP, "szyh_directdeclare").getErrorCode());
        assertEquals("declaring", row("tcvat_nsrxx", 5021).getString("declarestatus"));
        assertEquals("4", run(MSP, "szyh_refresh").getErrorCode());
        assertEquals("declared", row("tcvat_nsrxx", 5021).getString("declarestatus"));
        assertEquals("2", status(5011));
        DynamicObject request = rows("tsate_declare_status_info", "requestid,executestatus", "sbbid", "5021")[0];
        assertTrue(request.getString("requestid").startsWith("T"));
        assertEquals("2", request.getString("executestatus"));
    }

    @Test
    void nothingToPaySetsNopay() {
        run(MSP, "szyh_nopay_directdeclare");
        run(MSP, "szyh_nopay_refresh");
        assertEquals("91", run(MSP, "szyh_nopay_fastpay_refresh").getErrorCode());
        assertEquals("nopay", row("tcvat_nsrxx", 5022).getString("paystatus"));
    }

    @Test
    void vouchersOnCloudccAndSzyhChannels() {
        declare();
        run(MSP, "szyh_fastpay");
        assertTrue(run(MSP, "szyh_wspz_cloudcc").getSuccess());
        assertTrue(run(MSP, "szyh_sbbfile").getSuccess());
        assertVoucherSaved(5014);
        assertVoucherSaved(5015);
    }

    @Test
    void voucherOfAnUndeclaredPeriodFails() {
        assertFalse(run(MSP, "szyh_sbbfile").getSuccess());
        assertEquals("3", status(5015));
        assertEquals(0, rows("tsate_sbpz_admin", "id", null, null).length);
    }

    @Test
    void approvalIsCollectedConvertedAndCompared() {
        declare();
        assertTrue(run(MSP, "szyh_sfzhdxx").getSuccess());
        assertEquals("2", run(MSP, "szyh_sfzhdxx_refresh").getErrorCode());
        assertEquals("4", run(MSP, "szyh_sfzhdxx_refresh").getErrorCode());
        assertEquals("2", status(5016));
        String card = rows("tctb_taxtype_card", "data", "org", 5001L)[0].getString("data");
        assertTrue(card.contains("\"zsxm\":\"zzsxgmnsr\""), card);
    }
}
