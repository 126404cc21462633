/*
 * Maps levy-type names to short codes, for example "代扣代缴" to "dkdj".
 */
package kd.taxc.tsate.msmessage.enums.szyh;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum VerificationlevyTypeEnums {
    ZXSB("zxsb", new MultiLangEnumBridge("自行申报", "VerificationlevyTypeEnums_0", "taxc-tsate-mservice")),
    DKDJ("dkdj",new MultiLangEnumBridge("代扣代缴", "VerificationlevyTypeEnums_1", "taxc-tsate-mservice")),
    WTDZ("wtdz",new MultiLangEnumBridge("委托代征", "VerificationlevyTypeEnums_2", "taxc-tsate-mservice"));

    private final String value;
    private final MultiLangEnumBridge name;

    VerificationlevyTypeEnums(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }
    public String getValue() {
        return value;
    }
    public String getName() {
        return name==null?"":name.loadKDString();
    }
    /**
     * Returns the code of the first constant whose loaded, language-dependent name equals the
     * argument. A null or unmatched name gives the empty string rather than null, so callers test
     * against "" instead of checking for null.
     */
    public static String getValueByName(String name) {
        for(VerificationlevyTypeEnums value : VerificationlevyTypeEnums.values()) {
            if(value.getName().equals(name)) {
                return value.getValue();
            }
        }
        return "";
    }
}
