package kd.taxc.tsate.msmessage.collection.verification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.tsate.msmessage.enums.szyh.VerificationNsqxEnums;
import kd.taxc.tsate.msmessage.enums.szyh.VerificationlevyTypeEnums;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 税费种核定数据通用处理：渠道字段转换为系统字段（zsxm, zspm, nsqx, levytype, yxqq, yxqz）后，
 * 纳税期限与征收方式统一为系统取值
 */
public abstract class VerificationDataHandle {

    protected static final String NSQX = "nsqx";

    protected static final String LEVYTYPE = "levytype";

    private final String listKey;

    private final String[][] fields;

    protected VerificationDataHandle() {
        this(null, null);
    }

    /**
     * Rows come from the list under listKey; fields maps {channel field, system field}.
     */
    protected VerificationDataHandle(String listKey, String[][] fields) {
        this.listKey = listKey;
        this.fields = fields;
    }

    /**
     * Works on the map it is given, adding "approvedData" when the list has rows.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> doBusiness(Map<String, Object> dataMap) {
        List<Map<String, String>> approvedinfos = (List<Map<String, String>>) dataMap.get(listKey);
        if (CollectionUtils.isNotEmpty(approvedinfos)) {
            dataMap.put("approvedData", sfzhdxxCommonDataHandle(transformChannelApprovedinfos(approvedinfos)));
        }
        return dataMap;
    }

    /**
     * 将渠道字段的 KEY 转换为系统字段的 KEY
     */
    public List<Map<String, Object>> transformChannelApprovedinfos(List<Map<String, String>> approvedinfos) {
        List<Map<String, Object>> dataInfos = new ArrayList<>(approvedinfos.size());
        for (Map<String, String> approvedinfo : approvedinfos) {
            Map<String, Object> map = new HashMap<>(16);
            for (String[] field : fields) {
                map.put(field[1], approvedinfo.get(field[0]));
            }
            dataInfos.add(map);
        }
        return dataInfos;
    }

    /**
     * Rows keyed by system fields; a period or levy-type name (or yzf period code) known to the
     * enums becomes its system value, any other value stays as it is.
     */
    protected List<Map<String, Object>> sfzhdxxCommonDataHandle(List<Map<String, Object>> approvedinfos) {
        for (Map<String, Object> row : approvedinfos) {
            String nsqx = VerificationNsqxEnums.getValueByName(String.valueOf(row.get(NSQX)));
            if (StringUtils.isNotBlank(nsqx)) {
                row.put(NSQX, nsqx);
            }
            String levyType = VerificationlevyTypeEnums.getValueByName(String.valueOf(row.get(LEVYTYPE)));
            if (StringUtils.isNotBlank(levyType)) {
                row.put(LEVYTYPE, levyType);
            }
        }
        return approvedinfos;
    }
}
