/*
 * Drives the yzf jobs through JobTest's run with MSP on declaration 6021 and checks its declare
 * and pay status, the records, the register row, the deferred-pay calls, vouchers and the approval
 * card. declarePayAndUndo walks the full order: declare, a failing pay, a successful pay, undo,
 * then the undo refresh. The other tests change one input (a unique message id, a different
 * taxpayer number, a preset status with isQuery) and check which record or status fails. Extra
 * key-value pairs given to run are passed along as job parameters.
 */
package kd.taxc.tsate.msmessage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.JobTest;

import org.junit.jupiter.api.Test;

/** The yzf jobs on declaration 6021 of org 6001 (records 6011-6016). */
class YzfTest extends JobTest {

    /**
     * Re-reads row 6021 on every call, so each assertion sees the state written by the job just
     * run.
     */
    private static DynamicObject declaration() {
        return row("tcvat_nsrxx", 6021);
    }

    @Test
    void declarePayAndUndo() {
        ApiResult declared = run(MSP, "yzf_directdeclare");
        // The job's message is shown if the error code is not "4".
        assertEquals("4", declared.getErrorCode(), declared.getMessage());
        assertEquals("declared", declaration().getString("declarestatus"));
        assertEquals("2", status(6011));
        // The record's piclog holds the data file path built from the record id.
        assertEquals("/taxc/tsate/data/YZF6011.txt", row("tsate_declare_record", 6011).getString("piclog"));
        // Declaring must leave a non-empty authorization code on the register row for the org's
        // tax number.
        assertFalse(rows("tsate_declare_register", "authorizationcode", "nsrsbh", "91110105MA6YZF6001")[0].getString("authorizationcode").isEmpty());

        // A pay with a different amount fails and sets "payfailed"; the normal fastpay that
        // follows still succeeds from that state.
        assertFalse(run(MSP, "yzf_fastpay_other_amount").getSuccess());
        assertEquals("payfailed", declaration().getString("paystatus"));
        assertEquals("4", run(MSP, "yzf_fastpay").getErrorCode());
        assertEquals("paid", declaration().getString("paystatus"));

        // Undo returns "2" and its refresh "4"; together they reset the declaration to
        // editing/unpaid and log exactly one cancelDeclare call.
        assertEquals("2", run(MSP, "yzf_undo").getErrorCode());
        assertEquals("4", run(MSP, "yzf_undo_refresh").getErrorCode());
        assertEquals("editing", declaration().getString("declarestatus"));
        assertEquals("unpaid", declaration().getString("paystatus"));
        assertEquals(1, rows("bdtaxr_deferpay_call", "id", "operation", "cancelDeclare").length);
    }

    @Test
    void busySupplierIsAskedAgain() {
        // System.nanoTime makes the message id differ on every run, so the retry job starts from a
        // message it has not seen.
        ApiResult result = run(MSP, "yzf_retry", "messageId", "retry-" + System.nanoTime());
        assertEquals("4", result.getErrorCode(), result.getMessage());
        assertEquals("declared", declaration().getString("declarestatus"));
    }

    @Test
    void taxpayerWithoutIdentityDataFails() {
        run(MSP, "yzf_no_identity");
        assertEquals("declarefailed", declaration().getString("declarestatus"));
        assertEquals("3", status(6011));
    }

    @Test
    void undoWithoutIdentityDataFailsOnlyItsRecord() {
        run(MSP, "yzf_directdeclare");
        run(MSP, "yzf_fastpay");
        // Undo with a taxpayer number lacking identity data fails only record 6013; the
        // declaration stays "paid".
        run(MSP, "yzf_undo", "nsrsbh", "91110105MA6YZF6099");
        assertEquals("3", status(6013));
        assertEquals("paid", declaration().getString("paystatus"));
    }

    @Test
    void refreshThatThrowsIsNoSuccess() {
        set("tcvat_nsrxx", "id", 6021L, "declarestatus", "submitted");
        ApiResult result = run(MSP, "yzf_directdeclare", "isQuery", true);
        assertEquals("fail", result.getErrorCode());
        assertFalse(result.getSuccess());
        assertEquals("declarefailed", declaration().getString("declarestatus"));
    }

    @Test
    void verifyRegistersThenSendsTheIdentityAgain() {
        // The same job is run twice in order: the first registers and the second sends the
        // identity again, each with its own literal message.
        assertEquals("注册成功", run(MSP, "yzf_verify").getMessage());
        assertEquals("企业信息已更新", run(MSP, "yzf_verify").getMessage());
    }

    @Test
    void voucherFilesAreSaved() {
        run(MSP, "yzf_directdeclare");
        assertTrue(run(MSP, "yzf_wspz").getSuccess());
        assertEquals("2", status(6015));
        DynamicObject voucher = rows("tsate_sbpz_admin", "id,name", "recordid", 6015L)[0];
        // The voucher keeps the file name supplied by the service, and exactly one attachment is
        // linked to it.
        assertEquals("完税凭证-001.txt", voucher.getString("name"));
        assertEquals(1, rows("bos_attachment", "id", "pkid", voucher.getLong("id")).length);
    }

    @Test
    void approvalIsDownloadedConvertedAndCompared() {
        run(MSP, "yzf_sfzhdxx");
        assertEquals("4", run(MSP, "yzf_sfzhdxx_refresh").getErrorCode());
        assertEquals("2", status(6016));
        String card = rows("tctb_taxtype_card", "data", "org", 6001L)[0].getString("data");
        // The card for org 6001 must contain the converted period code "season" and the levy code
        // "zxsb".
        assertTrue(card.contains("\"nsqx\":\"season\"") && card.contains("\"levytype\":\"zxsb\""), card);
    }
}
