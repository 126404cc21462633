package kd.taxc.tsate.msmessage.collection;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.MessageSend;

/**
 * 申报表报文采集：申报表（tcvat_nsrxx）的字段，键为 tcvat_nsrxx_1_字段名，值为文本（日期 yyyy-MM-dd，引用取 id）
 */
public class SbbCollection implements BaseCollection {

    private static final String ENTITY = "tcvat_nsrxx";

    @Override
    public Map<Object, Object> doBusiness(MessageSend messageSend) {
        Map<Object, Object> data = new HashMap<>(32);
        String fields = MetadataUtil.getAllFieldString(ENTITY);
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(ENTITY, fields,
                new QFilter[]{new QFilter("id", "=", messageSend.getLongBusinessid())});
        if (declare == null) {
            return data;
        }
        for (String field : fields.split(",")) {
            if (field.contains(".")) {
                continue;
            }
            Object value = declare.get(field);
            if (value instanceof Collection) {
                continue;
            }
            data.put(ENTITY + "_1_" + field, text(value));
        }
        return data;
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof Date) {
            return DateUtils.format((Date) value);
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("id");
        }
        return String.valueOf(value);
    }
}
