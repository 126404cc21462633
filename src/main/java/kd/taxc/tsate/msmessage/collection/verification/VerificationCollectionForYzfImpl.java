package kd.taxc.tsate.msmessage.collection.verification;

import java.util.List;
import java.util.Map;

import kd.taxc.tsate.msmessage.collection.BaseHistoryCollection;

import org.apache.commons.collections.CollectionUtils;

/**
 * 云帐房税种核定信息（查询类型 2 的返回）转换
 */
public class VerificationCollectionForYzfImpl extends VerificationDataHandle implements BaseHistoryCollection {

    private static final String LIST_KEY = "sfzhdxxList";

    private static final String[][] FIELDS = {{"zsxmmc", "zsxm"}, {"zspmmc", "zspm"}, {"nsqx", NSQX},
            {"zsfsmc", LEVYTYPE}, {"yxqq", "yxqq"}, {"yxqz", "yxqz"}};

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> doBusiness(Map<String, Object> dataMap) {
        List<Map<String, String>> approvedinfos = (List<Map<String, String>>) dataMap.get(LIST_KEY);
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
