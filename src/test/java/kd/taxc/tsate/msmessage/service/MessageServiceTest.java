/*
 * Sends one MessageSend, built for declaration 3001 on the qingdao node, through
 * MessageService.send and checks the fields send updates on that same object: status, deal count,
 * rendered request and stored reply. The reply is parsed with fastjson to check its Code and
 * requestId. The second test blanks the taxpayer's number and sends the same object three times.
 * It shows the status stays "waiting" after the first two attempts and turns "fail" only after the
 * third, with getDealtimes counting every attempt.
 */
package kd.taxc.tsate.msmessage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.taxc.tsate.JobTest;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.msmessage.domain.MessageSend;

import org.junit.jupiter.api.Test;

/** MessageService.send on declaration 3001 through the qingdao node. */
class MessageServiceTest extends JobTest {

    /**
     * Starts each message as "waiting"; the request URL joins the configured cloudcc_base_url with
     * the qingdao declare path, as in AbstractIscRequestTest.
     */
    private static MessageSend message() {
        MessageSend send = new MessageSend();
        send.setMsgtype("declare");
        send.setBusinesstype("zzsxgmnsr");
        send.setBusinessid("3001");
        send.setSupplier("cloudcc");
        send.setNodetype("qingdao");
        send.setStatus("waiting");
        send.setRequrl(CommonInfoUtil.getCommonConfigInfo().get("cloudcc_base_url") + "/qingdao/declare");
        return send;
    }

    @Test
    void sendRendersPostsAndKeepsTheReply() throws Exception {
        MessageSend send = message();
        MessageService.send(send, "91110000MA01C32010");
        assertEquals("success", send.getStatus());
        // A single successful send counts as one deal.
        assertEquals(1, send.getDealtimes());
        // The rendered XML must carry the tax number given to send; the request text becomes the
        // failure message if it does not.
        assertTrue(send.getReqcontent().contains("<Nsrsbh>91110000MA01C32010</Nsrsbh>"), send.getReqcontent());
        JSONObject reply = JSON.parseObject(send.getRespcontent());
        assertEquals("200", reply.getString("Code"));
        // The requestId is checked only by its "T" prefix, as in SzyhTest.
        assertTrue(reply.getString("requestId").startsWith("T"));
    }

    @Test
    void refusedMessageFailsAfterTheThirdAttempt() throws Exception {
        set("tcvat_nsrxx", "id", 3001L, "nsrsbh", "");
        MessageSend send = message();
        for (int attempt = 1; attempt <= 3; attempt++) {
            // Checked before each send: after attempts 1 and 2 the status is still "waiting", and
            // only after the third does it change.
            assertEquals("waiting", send.getStatus());
            MessageService.send(send, "");
        }
        assertEquals(3, send.getDealtimes());
        assertEquals("fail", send.getStatus());
        // Only the start of the error message is fixed, because the rest can vary.
        assertTrue(send.getErrormsg().startsWith("报文发送失败"), send.getErrormsg());
    }
}
