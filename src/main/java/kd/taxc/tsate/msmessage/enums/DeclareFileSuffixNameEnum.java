/*
 * Maps a declaration operation-type code to the localized label used as a file-name suffix.
 * valueOfType performs the lookup and returns an empty string for an unknown code.
 */
package kd.taxc.tsate.msmessage.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 申报文件后缀信息
 */
public enum DeclareFileSuffixNameEnum {
    WSPZ("wspz",new MultiLangEnumBridge("完税凭证","DeclareFileSuffixNameEnum_0","taxc-tsate-mservice")),
    SBB_FILE("sbbfile",new MultiLangEnumBridge("申报表文件","DeclareFileSuffixNameEnum_1","taxc-tsate-mservice"));

    private final String operationType;
    private final MultiLangEnumBridge suffixName;

    DeclareFileSuffixNameEnum(String operationType, MultiLangEnumBridge suffixName) {
        this.operationType = operationType;
        this.suffixName = suffixName;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getSuffixName() {
        return suffixName == null ? "" : suffixName.loadKDString();
    }

    /**
     * The match is exact and case-sensitive, so "wspz" returns the WSPZ label, while "WSPZ" or
     * null returns an empty string.
     */
    public static String valueOfType(String type) {
        for (DeclareFileSuffixNameEnum suffixNameEnum : DeclareFileSuffixNameEnum.values()) {
            if(suffixNameEnum.getOperationType().equals(type)) return suffixNameEnum.getSuffixName();
        }
        return "";
    }
}
