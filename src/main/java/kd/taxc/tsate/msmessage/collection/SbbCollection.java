/*
 * Runs TemplateUtils.dataToMap with "_" as separator and the request's business id as the only
 * filter. Copying into a HashMap drops dataToMap's field order, and an unmatched id gives an empty
 * map.
 */
package kd.taxc.tsate.msmessage.collection;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.tsate.common.util.template.TemplateUtils;
import kd.taxc.tsate.msmessage.domain.MessageSend;

/**
 * 申报表报文采集：申报表（tcvat_nsrxx）的字段，键为 tcvat_nsrxx_1_字段名，值为文本（日期 yyyy-MM-dd，引用取 id）
 */
public class SbbCollection implements BaseCollection {

    private static final String ENTITY = "tcvat_nsrxx";

    @Override
    public Map<Object, Object> doBusiness(MessageSend messageSend) {
        return new HashMap<>(TemplateUtils.dataToMap(ENTITY, "_",
                new QFilter[]{new QFilter("id", "=", messageSend.getLongBusinessid())}));
    }
}
