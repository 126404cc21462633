/*
 * Converts approval records passed in by the channel. It reads the record list stored under "data"
 * and renames each record's channel keys to system keys using the SfzhdxxKdEunms mapping. It then
 * runs the shared handling inherited from VerificationDataHandle and stores the result under
 * "approvedData" in the same map. An empty map, or a missing or empty list, is returned unchanged.
 */
package kd.taxc.tsate.msmessage.collection.verification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tsate.msmessage.collection.BaseHistoryCollection;
import kd.taxc.tsate.msmessage.enums.sfzhdxz.SfzhdxxKdEunms;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 扣点传过来的 审批数据 转换
 *
 */
public class VerificationCollectionForKdImpl extends VerificationDataHandle implements BaseHistoryCollection {

    @Override
    public Map<String, Object> doBusiness(Map<String, Object> dataMap) {

        // 当其为空时直接返回
        if (dataMap.isEmpty()) {
            return dataMap;
        }

        // 获得接口传入的 实际审批数据
        @SuppressWarnings("unchecked")
        List<Map<String, String>> approvedinfos = (List<Map<String, String>>) dataMap.get("data");
        // CollectionUtils.isEmpty is true for null as well as for an empty list, so a missing
        // "data" entry also returns early.
        if (CollectionUtils.isEmpty(approvedinfos)) {
            return dataMap;
        }

        // 将实际审批数据转换为系统字段后重新封装
        dataMap.put("approvedData", sfzhdxxCommonDataHandle(this.transformChannelApprovedinfos(approvedinfos)));

        return dataMap;
    }

    // 将渠道字段的 KEY 转换为系统字段的 KEY
    @Override
    public List<Map<String, Object>> transformChannelApprovedinfos(List<Map<String, String>> approvedinfos) {
        List<Map<String, Object>> dataInfos = new ArrayList<>(64);
        for (Map<String, String> approvedinfo : approvedinfos) {
            Map<String, Object> map = new HashMap<String, Object>(16);
            // Every mapping constant adds one key to the output, even when the channel record
            // lacks that field; the value is then null.
            for (SfzhdxxKdEunms mapping : SfzhdxxKdEunms.values()) {
                String channelField = mapping.getChannelField();
                String sysField = mapping.getSysField();
                String approvedValue = approvedinfo.get(channelField);
                // Only the ZSXM item is rewritten: a value equal to resource string
                // VerificationCollectionForKdImpl_0 becomes VerificationCollectionForKdImpl_1, and
                // any other value passes through.
                if (sysField.equals(SfzhdxxKdEunms.ZSXM.getSysField())) {
                    if (StringUtils.equals(ResManager.loadKDString("地方教育附加", "VerificationCollectionForKdImpl_0", "taxc-tsate-mservice"), approvedValue)) {
                        approvedValue = ResManager.loadKDString("地方教育费附加", "VerificationCollectionForKdImpl_1", "taxc-tsate-mservice");
                    }
                }
                map.put(sysField, approvedValue);
            }
            dataInfos.add(map);
        }
        return dataInfos;
    }
}
