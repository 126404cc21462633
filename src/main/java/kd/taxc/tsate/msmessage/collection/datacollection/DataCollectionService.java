/*
 * Fixes the order of a collection run as before-hook, then dataCollection, then after-hook, and
 * leaves only getName and dataCollection for subclasses.
 */
package kd.taxc.tsate.msmessage.collection.datacollection;

import java.util.Map;

import kd.taxc.tsate.msmessage.domain.MessageSend;

/**
 * @Description: 数据采集服务抽象类，所有的采集服务都需要继承本类
 **/
public abstract class DataCollectionService implements DataCollectionInterface {
    /**
     * 依次执行采集前逻辑、数据采集、采集后逻辑
     * @param messageSend
     * @param collectionData
     * @return
     */
    public Map<Object, Object> doDataCollection(MessageSend messageSend, Map<Object, Object> collectionData){
        // Each stage receives the map returned by the stage before it, so a hook that returns a
        // new map replaces the data passed to the next stage.
        return afterCollection(messageSend, dataCollection(messageSend, beforeCollection(messageSend, collectionData)));
    }

    /**
     * 服务名
     * @return
     */
    @Override
    public abstract String getName();

    /**
     * 数据采集
     * @param messageSend
     * @param collectionData
     * @return
     */
    @Override
    public abstract Map<Object, Object> dataCollection(MessageSend messageSend, Map<Object, Object> collectionData);
}
