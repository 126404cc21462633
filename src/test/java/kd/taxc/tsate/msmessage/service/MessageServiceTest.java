package kd.taxc.tsate.msmessage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.msmessage.domain.MessageSend;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MessageServiceTest {

    @BeforeEach
    void load() {
        Host.load("src/test/resources/messageservice-seed.json");
    }

    private static MessageSend message(String businessId) {
        MessageSend send = new MessageSend();
        send.setMsgtype("declare");
        send.setBusinesstype("zzsxgmnsr");
        send.setBusinessid(businessId);
        send.setSupplier("cloudcc");
        send.setNodetype("qingdao");
        send.setStatus("waiting");
        send.setRequrl(CommonInfoUtil.getCommonConfigInfo().get("cloudcc_base_url") + "/qingdao/declare");
        return send;
    }

    @Test
    void sendRendersPostsAndKeepsTheReply() throws Exception {
        MessageSend send = message("9011");
        MessageService.send(send, "91370200MA3QD09001");
        assertEquals("success", send.getStatus());
        assertEquals(1, send.getDealtimes());
        assertTrue(send.getReqcontent().contains("<Nsrsbh>91370200MA3QD09001</Nsrsbh>"), send.getReqcontent());
        JSONObject reply = JSON.parseObject(send.getRespcontent());
        assertEquals("200", reply.getString("Code"));
        assertTrue(reply.getString("requestId").startsWith("T"));
    }

    @Test
    void refusedMessageFailsAfterTheThirdAttempt() throws Exception {
        MessageSend send = message("9012");
        for (int attempt = 1; attempt <= 3; attempt++) {
            assertEquals("waiting", send.getStatus());
            MessageService.send(send, "");
        }
        assertEquals(3, send.getDealtimes());
        assertEquals("fail", send.getStatus());
        assertTrue(send.getErrormsg().startsWith("报文发送失败"), send.getErrormsg());
    }
}
