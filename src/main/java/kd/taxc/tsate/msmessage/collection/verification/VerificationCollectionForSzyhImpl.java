package kd.taxc.tsate.msmessage.collection.verification;

import java.util.List;
import java.util.Map;

import kd.taxc.tsate.msmessage.collection.BaseHistoryCollection;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数字银行采集认定信息（collectionResults 返回的 data 列表）转换
 */
public class VerificationCollectionForSzyhImpl extends VerificationDataHandle implements BaseHistoryCollection {

    private static final String[][] FIELDS = {{"declareType", "zsxm"}, {"skssqq", "yxqq"}, {"skssqz", "yxqz"}};

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> doBusiness(Map<String, Object> dataMap) {
        List<Map<String, String>> approvedinfos = (List<Map<String, String>>) dataMap.get("data");
        if (CollectionUtils.isNotEmpty(approvedinfos)) {
            dataMap.put("approvedData", sfzhdxxCommonDataHandle(transformChannelApprovedinfos(approvedinfos)));
        }
        return dataMap;
    }

    @Override
    public List<Map<String, Object>> transformChannelApprovedinfos(List<Map<String, String>> approvedinfos) {
        return mapFields(approvedinfos, FIELDS);
    }
}
