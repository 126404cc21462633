package kd.taxc.tsate.msmessage.collection.verification;

import java.util.List;
import java.util.Map;

import kd.taxc.tsate.msmessage.collection.BaseHistoryCollection;

import org.apache.commons.collections.CollectionUtils;

/**
 * 企享云企业信息（queryOrgInfo 的 sfzxxDtos）税费种核定数据转换
 */
public class VerificationCollectionForQxyImpl extends VerificationDataHandle implements BaseHistoryCollection {

    private static final String LIST_KEY = "sfzxxDtos";

    private static final String[][] FIELDS = {{"zsxmMc", "zsxm"}, {"zspmMc", "zspm"}, {"nsqxMc", NSQX},
            {"zsfsMc", LEVYTYPE}, {"yxqq", "yxqq"}, {"yxqz", "yxqz"}};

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
