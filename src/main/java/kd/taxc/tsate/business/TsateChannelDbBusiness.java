/*
 * Builds an in-memory map of declaration channel settings for a batch of orgs and reads single
 * channel numbers out of it. getChannelConfigByOrgId runs one query over tsate_channel_config and
 * groups the rows by org, then by declare type. getChannelNumberFromConfig only reads that map, so
 * callers build it once and pass it in for each lookup.
 */
package kd.taxc.tsate.business;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织的申报通道配置
 */
public class TsateChannelDbBusiness {

    private static final String CHANNEL_CONFIG = "tsate_channel_config";

    /**
     * org id -> (declare type -> channel number) for the given orgs; nulls and repeats in the list
     * are ignored.
     */
    public static Map<Long, Map<String, Object>> getChannelConfigByOrgId(List<Long> orgIds) {
        // Nulls and repeats are dropped before querying, so [5, null, 5, 7] becomes [5, 7].
        List<Long> ids = orgIds.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        Map<Long, Map<String, Object>> config = new HashMap<>(ids.size());
        // An empty list returns the empty map without running a query.
        if (ids.isEmpty()) {
            return config;
        }
        for (DynamicObject row : QueryServiceHelper.query(CHANNEL_CONFIG, "org,declaretype,declarechannel.number",
                new QFilter[]{new QFilter("org", "in", ids)})) {
            config.computeIfAbsent(row.getLong("org"), k -> new HashMap<>(8))
                    .put(row.getString("declaretype"), row.getString("declarechannel.number"));
        }
        return config;
    }

    /**
     * The channel number set for this org and declare type, or null.
     */
    public static String getChannelNumberFromConfig(Long orgId, String declareTypeNumber, Map<Long, Map<String, Object>> config) {
        Map<String, Object> orgConfig = config.get(orgId);
        // A missing org or a missing type gives null, rather than the text "null" that
        // String.valueOf would produce.
        if (orgConfig == null || orgConfig.get(declareTypeNumber) == null) {
            return null;
        }
        return String.valueOf(orgConfig.get(declareTypeNumber));
    }
}
