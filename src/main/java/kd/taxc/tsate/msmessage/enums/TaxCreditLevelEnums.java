/*
 * Converts a localized yes, no, empty or final-review-incomplete label into its stored data value.
 * Input that is blank, or that matches no label, is handled without throwing.
 */
package kd.taxc.tsate.msmessage.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;

public enum TaxCreditLevelEnums {
    YES(new MultiLangEnumBridge("是","TaxCreditLevelEnums_0","taxc-tsate-mservice"),"1"),
    NO(new MultiLangEnumBridge("否","TaxCreditLevelEnums_1","taxc-tsate-mservice"),"0"),
    NULL(new MultiLangEnumBridge("空值","TaxCreditLevelEnums_2","taxc-tsate-mservice"),"n"),
    ZSWWC(new MultiLangEnumBridge("该纳税人终审未完成","TaxCreditLevelEnums_3","taxc-tsate-mservice"),"zswwc");

    private final MultiLangEnumBridge sjType;
    private final String dataValue;

    TaxCreditLevelEnums(MultiLangEnumBridge sjType, String dataValue) {
        this.sjType = sjType;
        this.dataValue = dataValue;
    }

    public String getSjType() {
        return sjType == null ? "" : sjType.loadKDString();
    }

    public String getDataValue() {
        return dataValue;
    }

    /**
     * Input that StringUtils.isBlank treats as blank returns "n", the NULL constant's data value,
     * before any comparison. A matching localized label returns its code, for example the YES
     * label gives "1". Text that matches no label is returned unchanged rather than mapped to a
     * code.
     */
    public static String getTaxCreditLevelEnumsBySjType(String sjType) {
        if(StringUtils.isBlank(sjType)) return NULL.getDataValue();
        for (TaxCreditLevelEnums value : TaxCreditLevelEnums.values()) {
            if (value.getSjType().equals(sjType)) {
                return value.getDataValue();
            }
        }
        return sjType;
    }
}
