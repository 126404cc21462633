/*
 * Checks SzyhRequest.doPost against the cloudcc qingdao declare URL before and after the
 * szyh_isc_switch parameter is turned on. With the switch off, the call throws KDBizException;
 * once it is set to "on", the same URL returns a reply containing Code "200". The switch is set
 * inside the test, so the order of steps matters: the first doPost must run before the set. The
 * cloudcc declare and refresh jobs and the user submit plugin are then run with the switch still
 * on.
 */
package kd.taxc.tsate.msmessage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.exception.KDBizException;
import kd.taxc.tsate.JobTest;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.msmessage.service.szyh.SzyhRequest;

import org.junit.jupiter.api.Test;

/** SzyhRequest, the module's AbstractIscRequest: plain HTTP with its switch off, through the dispatcher with it on. */
class AbstractIscRequestTest extends JobTest {

    @Test
    void switchOnSendsThroughTheDispatcher() {
        String qingdao = CommonInfoUtil.getCommonConfigInfo().get("cloudcc_base_url") + "/qingdao/declare";
        // A null second argument and a bare Root body are enough to reach the exception on the off
        // path.
        assertThrows(KDBizException.class, () -> SzyhRequest.doPost(qingdao, null, "<Root/>"));
        set("tsate_param_setting", "key", "szyh_isc_switch", "value", "on");
        // Carries a tax number, a period start and a declaration date, since this body is posted
        // and answered with success.
        String declaration = "<Root><Nsrsbh>91110000MA01C32010</Nsrsbh><Skssqq>2024-01-01</Skssqq><SbDate>2024-04-01</SbDate></Root>";
        assertTrue(SzyhRequest.doPost(qingdao, null, declaration).contains("\"Code\":\"200\""));
        // The declare job and its refresh are expected to return error codes "2" and "4"
        // respectively while the switch is on.
        assertEquals("2", run(MSP, "cloudcc_directdeclare").getErrorCode());
        assertEquals("4", run(MSP, "cloudcc_refresh").getErrorCode());
        run("kd.taxc.tsate.mservice.UserMessageSendPlugin", "user_submit");
        // Record 3111 ends with "2", the same value UserSyncTest expects from user_submit.
        assertEquals("2", status(3111));
    }
}
