package kd.taxc.tsate.common.util.template;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * Form data as flat "entity#row#field" maps.
 */
public class TemplateUtils {

    /**
     * The first matching row of the entity as "entity&lt;sep&gt;1&lt;sep&gt;field" -> text (references
     * by id, dates as yyyy-MM-dd, null as ""); empty when no row matches.
     */
    public static Map<String, String> dataToMap(String entity, String sep, QFilter[] filters) {
        Map<String, String> data = new LinkedHashMap<>();
        String fields = MetadataUtil.getAllFieldString(entity);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(entity, fields, filters);
        if (row == null) {
            return data;
        }
        for (String field : fields.split(",")) {
            if (field.contains(".") || row.get(field) instanceof DynamicObjectCollection) {
                continue;
            }
            Object value = row.get(field);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).get("id");
            }
            data.put(entity + sep + "1" + sep + field, text(value));
        }
        return data;
    }

    /**
     * Readies flattened form data in place: a key part "_&lt;n&gt;" (an XML row element, whose name
     * cannot start with a digit) becomes the row number "&lt;n&gt;", and every value becomes text.
     */
    public static void dealData(String sep, Map<String, Object> data) {
        Map<String, Object> dealt = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String[] parts = entry.getKey().split(Pattern.quote(sep), -1);
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].matches("_\\d+")) {
                    parts[i] = parts[i].substring(1);
                }
            }
            dealt.put(String.join(sep, parts), text(entry.getValue()));
        }
        data.clear();
        data.putAll(dealt);
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }
}
