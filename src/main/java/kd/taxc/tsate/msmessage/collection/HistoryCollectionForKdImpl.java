/*
 * Identity conversion: doBusiness hands back the same map it received without touching any entry.
 */
package kd.taxc.tsate.msmessage.collection;

import java.util.Map;

/**
 * 已申报、期初数据转换：通道数据原样交给模板，由模板映射为申报表字段
 */
public class HistoryCollectionForKdImpl implements BaseHistoryCollection {

    @Override
    public Map<String, Object> doBusiness(Map<String, Object> dataMap) {
        return dataMap;
    }
}
