package kd.taxc.tsate.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonUtils {
    private static final String NSRXX_ROW = "tcvat_nsrxx#1#";

    /**
     * A new taxpayer-info (tcvat_nsrxx) row as "tcvat_nsrxx#1#field" -> text: id, type, org and the
     * period; a new declaration (isNew) starts editing and unpaid; extra entries are added as fields.
     */
    public static Map<String, String> createYbnsr(String id, String type, String org, String skssqq, String skssqz,
                                                  boolean isNew, Map<?, ?> extra, Object attachment) {
        Map<String, String> nsrxx = new LinkedHashMap<>();
        nsrxx.put(NSRXX_ROW + "id", id);
        nsrxx.put(NSRXX_ROW + "type", type);
        nsrxx.put(NSRXX_ROW + "org", org);
        nsrxx.put(NSRXX_ROW + "skssqq", skssqq);
        nsrxx.put(NSRXX_ROW + "skssqz", skssqz);
        if (isNew) {
            nsrxx.put(NSRXX_ROW + "declarestatus", "editing");
            nsrxx.put(NSRXX_ROW + "paystatus", "unpaid");
        }
        if (extra != null) {
            extra.forEach((k, v) -> nsrxx.put(NSRXX_ROW + k, v == null ? "" : String.valueOf(v)));
        }
        if (attachment != null) {
            nsrxx.put(NSRXX_ROW + "attachment", String.valueOf(attachment));
        }
        return nsrxx;
    }
}
