/*
 * Lists the declaration statistics items. Each item pairs a number key with a localized display
 * name and a value type, and every item's value type is "0". Number strings do not always echo the
 * constant name: LJSBCGCS uses "ljsbcgsl". Lookups must therefore use the number as written.
 */
package kd.taxc.tsate.mservice.constant;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum DeclareSkillEnum {
    BYSBCGCS("bysbcgcs", new MultiLangEnumBridge("本月申报成功次数","DeclareSkillEnum_0","taxc-tsate-mservice"),"0"),
    BYDSBJLS("bydsbjls", new MultiLangEnumBridge("本月待申报记录数","DeclareSkillEnum_1","taxc-tsate-mservice"),"0"),
    LJSBCGCS("ljsbcgsl", new MultiLangEnumBridge("累计申报成功数量","DeclareSkillEnum_2","taxc-tsate-mservice"),"0"),
    BYJKCGCS("byjkcgcs", new MultiLangEnumBridge("本月缴款成功次数","DeclareSkillEnum_3","taxc-tsate-mservice"),"0"),
    BYDJKJLS("bydjkjls", new MultiLangEnumBridge("本月待缴款记录数","DeclareSkillEnum_4","taxc-tsate-mservice"),"0"),
    LJJKCGCS("ljjkcgcs", new MultiLangEnumBridge("累计缴款成功次数","DeclareSkillEnum_5","taxc-tsate-mservice"),"0"),
    BYJKSEHJ("byjksehj", new MultiLangEnumBridge("本月缴款税额合计","DeclareSkillEnum_6","taxc-tsate-mservice"),"0"),
    LJJKSEHJ("ljjksehj", new MultiLangEnumBridge("累计缴款税额合计","DeclareSkillEnum_7","taxc-tsate-mservice"),"0");

    private final String number;
    private final MultiLangEnumBridge name;
    private final String valueType;

    DeclareSkillEnum(String number, MultiLangEnumBridge name, String valueType) {
        this.number = number;
        this.name = name;
        this.valueType = valueType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The name is resolved to the current language on each call. A null bridge gives an empty
        // string.
        return name == null ? "" : name.loadKDString();
    }

    public String getValueType() {
        return valueType;
    }
}
