/*
 * One-method contract: an implementation reads what it needs from the MessageSend, such as its
 * business id, and answers with the template variables.
 */
package kd.taxc.tsate.msmessage.collection;

import java.util.Map;

import kd.taxc.tsate.msmessage.domain.MessageSend;

/**
 * 报文数据采集：返回报文模板的变量
 */
public interface BaseCollection {

    Map<Object, Object> doBusiness(MessageSend messageSend);
}
