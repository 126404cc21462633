/*
 * JSON helpers over fastjson. fromJson parses with field order kept, turns fastjson containers
 * into plain LinkedHashMap and ArrayList, and returns them when they already match the requested
 * type. Otherwise it binds the text to the type and swallows failures as null. toJson serializes
 * any object with fastjson defaults.
 */
package kd.taxc.tsate.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class JsonUtil {
    private static final Log LOGGER = LogFactory.getLog(JsonUtil.class);

    /**
     * Objects come back as LinkedHashMap and arrays as ArrayList; null for text that does not parse
     * to the type.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            // OrderedField keeps object keys in source order. plain then copies the fastjson
            // objects recursively so callers never see JSONObject or JSONArray.
            Object value = plain(JSON.parse(json, Feature.OrderedField));
            // Covers targets such as Map, List and Object, and text that parses to null.
            if (value == null || type.isInstance(value)) {
                return type.cast(value);
            }
            // Other types, such as bean classes, are bound by fastjson from the original text, so
            // the copy made by plain is not used here.
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            LOGGER.info("JsonUtil fromJson not parsed: {}", e.getMessage());
            return null;
        }
    }

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so every key in the result is a String.
                map.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}
