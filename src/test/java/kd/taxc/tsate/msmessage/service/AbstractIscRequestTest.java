package kd.taxc.tsate.msmessage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.msmessage.service.szyh.SzyhRequest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AbstractIscRequestTest {

    @BeforeEach
    void load() {
        Host.load("example/seed.json");
    }

    private static void switchOn() {
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("tsate_param_setting");
        setting.set("key", "szyh_isc_switch");
        setting.set("value", "on");
        SaveServiceHelper.save(new DynamicObject[]{setting});
    }

    @Test
    void switchOnSendsTheUserSyncThroughTheDispatcher() {
        switchOn();
        Map<String, Object> call = new HashMap<>();
        call.put("flag", "syn_user_submit");
        call.put("user_ids", Collections.singletonList(3301L));
        call.put("records", Collections.singletonList(3111L));
        Host.call("kd.taxc.tsate.mservice.UserMessageSendPlugin", call);
        assertEquals("2", BusinessDataServiceHelper.loadSingle(3111L, "tsate_declare_record").getString("executestatus"));
        DynamicObject user = BusinessDataServiceHelper.loadSingle("tsate_declare_userinfo", "id,number,userid",
                new QFilter[]{new QFilter("number", "=", "lisi")});
        assertNotEquals("U3301", user.getString("userid"));
    }

    @Test
    void refusedRequestGivesNullThroughTheDispatcherButThrowsDirect() {
        String url = CommonInfoUtil.getCommonConfigInfo().get("cloudcc_base_url") + "/qingdao/declare";
        assertThrows(KDBizException.class, () -> SzyhRequest.doPost(url, null, "<Root/>"));
        switchOn();
        assertNull(SzyhRequest.doPost(url, null, "<Root/>"));
    }
}
