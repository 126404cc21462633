/*
 * Converts declaration messages on the multi-model path by handing the whole message to
 * DataCollectionHelper.doDataCollection and returning its map as is.
 */
package kd.taxc.tsate.msmessage.collection.declare;

import java.util.Map;

import kd.taxc.tsate.msmessage.collection.BaseCollection;
import kd.taxc.tsate.msmessage.collection.datacollection.DataCollectionHelper;
import kd.taxc.tsate.msmessage.domain.MessageSend;

/**
 * 申报表消息转换服务
 *
 */
public class SbbCollectionForMultiModel implements BaseCollection {

    /**
     * 多模式申报表消息转换
     */
    @Override
    public Map<Object, Object> doBusiness(MessageSend messageSend) {
        return DataCollectionHelper.doDataCollection(messageSend);
    }
}
