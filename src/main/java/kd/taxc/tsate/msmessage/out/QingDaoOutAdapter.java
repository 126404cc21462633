/*
 * Posts the request body to the record's URL through HttpUtil and writes the outcome back into the
 * same MessageSend. On success it keeps the reply text; for a blank reply or any exception it sets
 * a localized errormsg. Nothing is thrown to the caller, so a failure shows only in errormsg.
 */
package kd.taxc.tsate.msmessage.out;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.util.HttpUtil;
import kd.taxc.tsate.msmessage.domain.MessageSend;

import org.apache.commons.lang3.StringUtils;

/**
 * 青岛节点：报文发送到 requrl，回执存入 respcontent
 */
public class QingDaoOutAdapter implements BaseOutAdapter {

    private static final Log LOGGER = LogFactory.getLog(QingDaoOutAdapter.class);

    @Override
    public void send(MessageSend messageSend) {
        try {
            // The cast expects doPost to return a String; any other type raises
            // ClassCastException, which the catch below turns into an errormsg.
            String resp = (String) HttpUtil.doPost(messageSend.getRequrl(), null, messageSend.getReqcontent());
            if (StringUtils.isBlank(resp)) {
                messageSend.setErrormsg(ResManager.loadKDString("报文发送无回执", "QingDaoOutAdapter_0",
                        "taxc-tsate-mservice", new Object[0]));
                return;
            }
            messageSend.setRespcontent(resp);
        } catch (Exception e) {
            LOGGER.error("QingDaoOutAdapter send " + messageSend.getRequrl(), e);
            messageSend.setErrormsg(ResManager.loadKDString("报文发送失败：%1$s", "QingDaoOutAdapter_1",
                    "taxc-tsate-mservice", e.getMessage()));
        }
    }
}
