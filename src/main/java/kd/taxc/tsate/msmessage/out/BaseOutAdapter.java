/*
 * One-call contract: send updates the given MessageSend in place and returns nothing.
 */
package kd.taxc.tsate.msmessage.out;

import kd.taxc.tsate.msmessage.domain.MessageSend;

/**
 * 报文发送适配器：发送失败时把 errormsg 设为失败原因
 */
public interface BaseOutAdapter {

    void send(MessageSend messageSend);
}
