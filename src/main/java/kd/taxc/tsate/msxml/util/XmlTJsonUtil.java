package kd.taxc.tsate.msxml.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * XML 报文转 JSON / Map：根节点名为唯一的键，有子节点的元素为对象，叶子为文本，同名兄弟元素为数组
 */
public class XmlTJsonUtil {

    /**
     * Elements of the cloudcc result message that are arrays in the JSON form even when they occur
     * once. A lone TaxAmount stays a plain value.
     */
    private static final Set<String> ARRAY_NODES = new HashSet<>(Arrays.asList("TaskResult", "Result", "TaxTypes",
            "TaxType", "DeclareTypes", "DeclareType", "TaxAmounts"));

    /** The approval rows of the collected approval message are a list in the map form even when there is one. */
    private static final Set<String> MAP_ARRAY_NODES = Collections.singleton("sfzhdxx");

    public static String xml2JSONString(String xml) {
        return JSON.toJSONString(convert(xml, ARRAY_NODES));
    }

    public static Map<String, Object> xml2ObjectMap(String xml) {
        return convert(xml, MAP_ARRAY_NODES);
    }

    private static Map<String, Object> convert(String xml, Set<String> arrays) {
        Element root;
        try {
            root = DocumentHelper.parseText(xml).getRootElement();
        } catch (DocumentException e) {
            throw new KDBizException(e.getMessage());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        // The root is always an object, so an empty message reads as an empty map.
        result.put(root.getName(), root.elements().isEmpty() ? new LinkedHashMap<>() : value(root, arrays));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object value(Element element, Set<String> arrays) {
        List<Element> children = element.elements();
        if (children.isEmpty()) {
            return element.getTextTrim();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Element child : children) {
            String name = child.getName();
            Object old = map.get(name);
            Object value = value(child, arrays);
            if (old == null && !arrays.contains(name)) {
                map.put(name, value);
                continue;
            }
            List<Object> list;
            if (old instanceof List) {
                list = (List<Object>) old;
            } else {
                list = new ArrayList<>();
                if (old != null) {
                    list.add(old);
                }
                map.put(name, list);
            }
            list.add(value);
        }
        return map;
    }
}
