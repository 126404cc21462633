package kd.taxc.tsate.msmessage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import kd.bos.exception.KDBizException;
import kd.taxc.tsate.JobTest;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.msmessage.service.szyh.SzyhRequest;

import org.junit.jupiter.api.Test;

/** SzyhRequest, the module's AbstractIscRequest: plain HTTP with its switch off, through the dispatcher with it on. */
class AbstractIscRequestTest extends JobTest {

    @Test
    void switchOnSendsThroughTheDispatcher() {
        String refusing = CommonInfoUtil.getCommonConfigInfo().get("cloudcc_base_url") + "/qingdao/declare";
        assertThrows(KDBizException.class, () -> SzyhRequest.doPost(refusing, null, "<Root/>"));
        set("tsate_param_setting", "key", "szyh_isc_switch", "value", "on");
        assertNull(SzyhRequest.doPost(refusing, null, "<Root/>"));
        run("kd.taxc.tsate.mservice.UserMessageSendPlugin", "user_submit");
        assertEquals("2", status(3111));
    }
}
