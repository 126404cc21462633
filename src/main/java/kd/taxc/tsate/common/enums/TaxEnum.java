package kd.taxc.tsate.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Sub-taxes of a combined property and behaviour tax declaration; name is the tax name in the sub-table.
 */
public enum TaxEnum {
    YHS(new MultiLangEnumBridge("印花税", "TaxEnum_0", "taxc-tsate-mservice")),
    HBS(new MultiLangEnumBridge("环境保护税", "TaxEnum_1", "taxc-tsate-mservice")),
    FCS(new MultiLangEnumBridge("房产税", "TaxEnum_2", "taxc-tsate-mservice")),
    CZTDSYS(new MultiLangEnumBridge("城镇土地使用税", "TaxEnum_3", "taxc-tsate-mservice"));

    private final MultiLangEnumBridge name;

    TaxEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }
}
