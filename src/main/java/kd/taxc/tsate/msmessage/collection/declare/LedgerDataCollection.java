/*
 * Under the name "ledgerData", fetches account detail using the message's business id as the
 * declaration id. On a successful result it merges that map into the collection data; otherwise it
 * returns the data unchanged.
 */
package kd.taxc.tsate.msmessage.collection.declare;

import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.totf.TotfAccountDetailServiceHelper;
import kd.taxc.tsate.msmessage.collection.datacollection.DataCollectionService;
import kd.taxc.tsate.msmessage.domain.MessageSend;

public class LedgerDataCollection extends DataCollectionService {

    @Override
    public String getName() {
        return "ledgerData";
    }

    @Override
    public Map<Object, Object> dataCollection(MessageSend messageSend, Map<Object, Object> collectionData) {
        TaxResult<Map<String, Object>> accountDetail = TotfAccountDetailServiceHelper.getCjrjybzjAccountDetailBySbbId(messageSend.getLongBusinessid());
        if (accountDetail.isSuccess()) {
            // putAll overwrites any existing entry with the same key, so ledger values replace
            // earlier collected ones.
            collectionData.putAll(accountDetail.getData());
        }
        return collectionData;
    }

}
