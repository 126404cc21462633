/*
 * Maps the localized display name of a tax kind to an internal type code. Property tax and urban
 * land use tax both map to fcjtdsys, so that code alone cannot tell them apart.
 */
package kd.taxc.tsate.msmessage.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 存放申报中税种中文名称对应的类型
 */
public enum CcxwsTypeEnums {
    YHS(new MultiLangEnumBridge("印花税","CcxwsTypeEnums_0","taxc-tsate-mservice"),"yhs"),
    FCS(new MultiLangEnumBridge("房产税","CcxwsTypeEnums_1","taxc-tsate-mservice"),"fcjtdsys"),
    CZTDSTS(new MultiLangEnumBridge("城镇土地使用税","CcxwsTypeEnums_2","taxc-tsate-mservice"),"fcjtdsys");

    private final MultiLangEnumBridge zwtype;
    private final String type;

    CcxwsTypeEnums(MultiLangEnumBridge zwtype, String type) {
        this.zwtype = zwtype;
        this.type = type;
    }

    /**
     * A null bridge yields an empty string instead of throwing, which keeps the equals call in
     * getTypeByZwType safe.
     */
    public String getZwtype() {
        return zwtype == null ? "" : zwtype.loadKDString();
    }

    public String getType() {
        return type;
    }
    /**
     * Compares the input with each loaded display name, so the input must be in the same language
     * the bridge loads. When nothing matches, or the input is null, the result is an empty string.
     */
    public static String getTypeByZwType(String zwtype) {
        for (CcxwsTypeEnums value : CcxwsTypeEnums.values()) {
            if (value.getZwtype().equals(zwtype)) {
                return value.getType();
            }
        }
        return "";
    }
}
