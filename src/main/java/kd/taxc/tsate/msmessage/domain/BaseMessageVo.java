/*
 * Serializable base for message value objects that keeps every property in one map and exposes
 * typed getters keyed by IMapKey. handler creates another subclass instance and copies the map
 * entries into it. The new object has its own map but shares the values. getProp returns a value
 * only when its runtime class fits, turns any value into a String via toString, and otherwise logs
 * a warning and returns null. The numeric, char, byte and date getters first require the key's
 * declared type to match exactly, and getDate also parses strings by their length.
 */
package kd.taxc.tsate.msmessage.domain;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 定义消息基础类（其他消息类型都应继承与BaseMessageVo）
 *
 */
class BaseMessageVo implements Serializable {

    private final static Log LOGGER = LogFactory.getLog(BaseMessageVo.class);

    /**
     * The map itself is never replaced. setParams merges into it, so getParams hands out the live
     * map, and outside changes to it show up here.
     */
    private final Map<String, Object> params = new HashMap<String, Object>();

    /**
     * 从父类填充数据
     * @param source
     */
    public void fillBySource(BaseMessageVo source) {
        // This merges rather than replaces, so keys already present and absent from the source are
        // kept.
        this.setParams(source.getParams());
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        // HashMap.putAll throws NullPointerException for a null argument.
        this.params.putAll(params);
    }

    /**
     * 将BaseMessageVo传递给其他VO 处理
     * @param clazz 其他VO Class
     * @param <T> 继承BaseMessageVo的处理对象
     * @return 新建的处理对象，实例化失败时为 null
     */
    public <T extends BaseMessageVo> T handler(Class<T> clazz) {
        try {
            // Class.newInstance needs an accessible no-argument constructor. Any failure is logged
            // without the exception and yields null, so callers must check for null.
            T instance = clazz.newInstance();
            instance.setParams(getParams());
            return instance;
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("初始化实例失败","BaseMessageVo_0","taxc-tsate-mservice"));
        }
        return null;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(params);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getProp(String propKey, Class<T> clazz) {
        Object value = getParams().get(propKey);
        if (value == null) {
            return null;
        } else if (clazz.isAssignableFrom(value.getClass())) {
            return (T) value;
        } else if (clazz == String.class) {
            return (T) value.toString();
        }
        String format = ResManager.loadKDString("%s 属性类型不匹配，需要检查类型是否已正确指定","BaseMessageVo_17","taxc-tsate-mservice");
        LOGGER.warn(String.format(format, propKey));
        return null;
    }

    /**
     * getString skips the declared-type check, so it works for any key whatever its type.
     */
    public String getString(IMapKey mapKey) {
        return getProp(mapKey.getKey(), String.class);
    }

    public Float getFloat(IMapKey mapKey) {
        // The declared type is compared by identity; asking getFloat on a key declared as
        // Integer.class returns null even when a value is present.
        if (mapKey.getType() != Float.class) {
            return null;
        }
        return getProp(mapKey.getKey(), Float.class);
    }

    public Double getDouble(IMapKey mapKey) {
        if (mapKey.getType() != Double.class) {
            return null;
        }
        return getProp(mapKey.getKey(), Double.class);
    }

    public Integer getInteger(IMapKey mapKey) {
        if (mapKey.getType() != Integer.class) {
            return null;
        }
        return getProp(mapKey.getKey(), Integer.class);
    }

    public Long getLong(IMapKey mapKey) {
        if (mapKey.getType() != Long.class) {
            return null;
        }
        return getProp(mapKey.getKey(), Long.class);
    }

    public Character getChar(IMapKey mapKey) {
        if (mapKey.getType() != Character.class) {
            return null;
        }
        return getProp(mapKey.getKey(), Character.class);
    }

    public Byte getByte(IMapKey mapKey) {
        if (mapKey.getType() != Byte.class) {
            return null;
        }
        return getProp(mapKey.getKey(), Byte.class);
    }

    public Date getDate(IMapKey mapKey) {
        if (mapKey.getType() != Date.class) {
            return null;
        }
        Date target = getProp(mapKey.getKey(), Date.class);
        // A null here means either that no value exists or that the stored value is not a Date;
        // the second lookup reads it as a String in both cases.
        if(target == null) {
            String dateStr = getProp(mapKey.getKey(), String.class);
            if(dateStr == null) {
                return null;
            }
            // The pattern is chosen by exact length; a 7-character value is parsed with "yyyy-MM",
            // while lengths outside 4, 7, 10, 13, 16 and 19 return null without parsing.
            int length = dateStr.length();
            Map<Integer, String> lengthMap = new HashMap<>(10);
            lengthMap.put(4, "yyyy");
            lengthMap.put(7, "yyyy-MM");
            lengthMap.put(10, "yyyy-MM-dd");
            lengthMap.put(13, "yyyy-MM-dd HH");
            lengthMap.put(16, "yyyy-MM-dd HH:mm");
            lengthMap.put(19, "yyyy-MM-dd HH:mm:ss");
            if(lengthMap.containsKey(length)) {
                // A new formatter is made per call because SimpleDateFormat is not thread-safe;
                // parsing uses the default time zone and lenient mode.
                SimpleDateFormat sdf = new SimpleDateFormat(lengthMap.get(length));
                try {
                    return sdf.parse(dateStr);
                } catch (ParseException e) {
                    LOGGER.error(ResManager.loadKDString("字符串转换时间异常 字符串：%1$s 格式：%2$s","BaseMessageVo_2","taxc-tsate-mservice",dateStr,lengthMap.get(length)));
                    return null;
                }
            }else{
                return null;
            }
        }
        return target;
    }

    /**
     * Pairs a params key with the value type that the typed getters check before reading.
     */
    interface IMapKey {

        public String getKey();
        public Class getType();
    }

}
