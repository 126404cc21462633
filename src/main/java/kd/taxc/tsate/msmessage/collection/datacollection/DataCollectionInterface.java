package kd.taxc.tsate.msmessage.collection.datacollection;

import java.util.Map;

import kd.taxc.tsate.msmessage.domain.MessageSend;

/**
 * @Description: 数据采集服务接口，所有的采集服务都需要实现本接口
 **/
public interface DataCollectionInterface {

	/**
	 * By default every message is collected; override this to skip a service, and it then adds no
	 * key to the result.
	 */
	default boolean needCollection(MessageSend messageSend) {
		return true;
	}

	/**
	 * Used as the key in the collected result map, so names must differ among the services of one
	 * enum entry.
	 */
	String getName();
	/**
     * 采集前自定义逻辑
     * @param messageSend
     * @param collectionData
     * @return
     */
    default Map<Object, Object> beforeCollection(MessageSend messageSend, Map<Object, Object> collectionData) {
        return collectionData;
    }

    /**
     * 数据采集
     * @param messageSend
     * @param collectionData
     * @return
     */
	Map<Object, Object> dataCollection(MessageSend messageSend, Map<Object, Object> collectionData);

    /**
     * 采集后自定义逻辑
     * @param messageSend
     * @param collectionData
     * @return
     */
    default Map<Object,Object> afterCollection(MessageSend messageSend, Map<Object, Object> collectionData) {
        return collectionData;
    }
}
