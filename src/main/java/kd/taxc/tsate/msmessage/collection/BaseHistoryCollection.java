/*
 * Single-method contract whose implementations may change and return the very map they receive.
 */
package kd.taxc.tsate.msmessage.collection;

import java.util.Map;

/**
 * 下载数据转换：在传入的数据上直接修改，模板使用同一个数据
 */
public interface BaseHistoryCollection {

    Map<String, Object> doBusiness(Map<String, Object> dataMap);
}
