/*
 * Runs the user and org sync plugins (USER and SH) through JobTest's run and checks the state they
 * leave behind: declare record statuses, the dyn user and dyn sh row statuses, and the stored user
 * or org id. The helpers userId and orgId read the first row matching a number or the tax number,
 * so a fixture without that row fails with an index error rather than a null. Each test passes a
 * scenario key to run. The submit tests expect a new id to be assigned, while the retry tests
 * expect the stored one to be kept. The missing-flag test shows a failed sync sets "3" on both the
 * record and its row and writes a deal log naming the tax number.
 */
package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.JobTest;

import org.junit.jupiter.api.Test;

class UserSyncTest extends JobTest {

    private static final String USER = "kd.taxc.tsate.mservice.UserMessageSendPlugin";
    private static final String SH = "kd.taxc.tsate.mservice.ShMessageSendPlugin";
    private static final String TAX_NUMBER = "91110000MA01C32010";

    /**
     * Takes element [0] of the lookup, so an empty result throws ArrayIndexOutOfBoundsException
     * before getString is reached.
     */
    private static String userId(String number) {
        return rows("tsate_declare_userinfo", "id,userid", "number", number)[0].getString("userid");
    }

    private static String orgId() {
        return rows("tsate_declare_shinfo", "id,orgid", "orgtaxnum", TAX_NUMBER)[0].getString("orgid");
    }

    @Test
    void userSubmitRegistersEachUserAndRefusesOneWithoutWorkNumber() {
        run(USER, "user_submit");
        assertEquals("2", status(3111));
        assertEquals("3", status(3112));
        assertEquals("2", row("tsate_declare_dynuser", 3121).getString("status"));
        assertEquals("3", row("tsate_declare_dynuser", 3122).getString("status"));
        // Submit must replace the stored "U3301" with a fresh id; userRetrySendsTheStoredUserId
        // expects that same value to survive a retry.
        assertNotEquals("U3301", userId("lisi"));
    }

    @Test
    void userRetrySendsTheStoredUserId() {
        run(USER, "user_retry");
        assertEquals("U3301", userId("lisi"));
        assertEquals("2", status(3113));
        assertEquals("2", row("tsate_declare_dynuser", 3121).getString("status"));
    }

    @Test
    void orgSubmitSendsNameAndTaxNumberAndKeepsTheAssignedId() {
        run(SH, "sh_submit");
        // The assigned org id is checked only by its "O" prefix and by differing from the stored
        // "O3201", so its exact value is free to change.
        assertTrue(orgId().startsWith("O"));
        assertNotEquals("O3201", orgId());
        assertEquals("2", status(3141));
        assertEquals("3", status(3142));
        // The dynsh status is compared as an int, whereas the dynuser status in the user tests is
        // compared as a string.
        assertEquals(2, row("tsate_declare_dynsh", 3151).getInt("status"));
        assertEquals(3, row("tsate_declare_dynsh", 3152).getInt("status"));
    }

    @Test
    void orgRetrySendsTheStoredOrgId() {
        run(SH, "sh_retry");
        assertEquals("O3201", orgId());
        assertEquals("2", status(3141));
    }

    @Test
    void missingFlagMarksTheRecordsAndRowsFailed() {
        run(USER, "user_noflag");
        // Only the SH run's ApiResult is inspected; the USER run is judged solely by the rows it
        // leaves.
        ApiResult sh = run(SH, "sh_noflag");
        assertFalse(sh.getSuccess());
        assertEquals("fail", sh.getErrorCode());
        assertEquals("3", status(3111));
        assertEquals("3", row("tsate_declare_dynuser", 3121).getString("status"));
        assertEquals("3", status(3141));
        // The deal log is compared in full, so it must end with exactly TAX_NUMBER.
        assertEquals("同步失败，纳税识别号：" + TAX_NUMBER, row("tsate_declare_record", 3141).getString("deallog"));
        assertEquals(3, row("tsate_declare_dynsh", 3151).getInt("status"));
    }
}
