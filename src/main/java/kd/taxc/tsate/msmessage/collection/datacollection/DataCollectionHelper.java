/*
 * Runs every collection service chosen for a message and gathers their outputs into one map keyed
 * by each service's getName().
 */
package kd.taxc.tsate.msmessage.collection.datacollection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.tsate.msmessage.domain.MessageSend;

public class DataCollectionHelper {
    public static Map<Object, Object> doDataCollection(MessageSend messageSend) {
        List<DataCollectionService> collectionServices = DataCollectionServiceEnum.getServiceByMessageSend(messageSend);
        Map<Object, Object> collectionData = new HashMap<>(16);
        for (DataCollectionService collectionService : collectionServices) {
            if (!collectionService.needCollection(messageSend)) {
                continue;
            }
            // Each service starts from its own empty map. If two services report the same name,
            // the later one in the list overwrites the earlier one, and an empty service list
            // yields an empty map.
            collectionData.put(collectionService.getName(), collectionService.doDataCollection(messageSend, new HashMap<>()));
        }
        return collectionData;
    }
}
