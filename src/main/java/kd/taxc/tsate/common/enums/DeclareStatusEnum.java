/*
 * Pairs each stored declarestatus code with a multi-language display label.
 */
package kd.taxc.tsate.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Declaration status of a declaration (tcvat_nsrxx.declarestatus).
 */
public enum DeclareStatusEnum {
    /**
     * code is the value stored in declarestatus; the bridge holds the Chinese default text and its
     * resource key.
     */
    DECLARED("declared", new MultiLangEnumBridge("已申报", "DeclareStatusEnum_0", "taxc-tsate-mservice")),
    EDITING("editing", new MultiLangEnumBridge("未申报", "DeclareStatusEnum_1", "taxc-tsate-mservice")),
    IMPORTING("importing", new MultiLangEnumBridge("导入中", "DeclareStatusEnum_2", "taxc-tsate-mservice"));

    private final String code;
    private final MultiLangEnumBridge descr;

    DeclareStatusEnum(String code, MultiLangEnumBridge descr) {
        this.code = code;
        this.descr = descr;
    }

    public String getCode() {
        return code;
    }

    /**
     * The label is loaded on each call, not stored in the enum, so it follows the current
     * language.
     */
    public String getDescr() {
        return descr.loadKDString();
    }
}
