/*
 * Maps period names, in several spellings, to a shared period value, so "年", "年报" and "4" all give
 * "year".
 */
package kd.taxc.tsate.msmessage.enums.szyh;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum VerificationNsqxEnums {
    YEAR("year",new MultiLangEnumBridge("年", "VerificationNsqxEnums_0", "taxc-tsate-mservice")),
    HALFYEAR("halfyear",new MultiLangEnumBridge("半年","VerificationNsqxEnums_1", "taxc-tsate-mservice" )),
    YEAR_1("year",new MultiLangEnumBridge("年报", "VerificationNsqxEnums_2", "taxc-tsate-mservice")),
    HALFYEAR_1("halfyear",new MultiLangEnumBridge("半年报","VerificationNsqxEnums_3", "taxc-tsate-mservice" )),
    SEASON("season",new MultiLangEnumBridge("季", "VerificationNsqxEnums_4", "taxc-tsate-mservice")),
    SEASON_1("season",new MultiLangEnumBridge("季报", "VerificationNsqxEnums_5", "taxc-tsate-mservice")),
    MONTH("month",new MultiLangEnumBridge("月", "VerificationNsqxEnums_6", "taxc-tsate-mservice")),
    MONTH_1("month",new MultiLangEnumBridge("月报", "VerificationNsqxEnums_7", "taxc-tsate-mservice")),
    SINGLE_1("single",new MultiLangEnumBridge("次报", "VerificationNsqxEnums_8", "taxc-tsate-mservice")),
    SINGLE("single",new MultiLangEnumBridge("次", "VerificationNsqxEnums_9", "taxc-tsate-mservice")),
    /**
     * These constants use digit strings as names, so a lookup by "1" yields "month" and a lookup
     * by "5" yields "single".
     */
    YEAR_YZF("year",new MultiLangEnumBridge("4", "VerificationNsqxEnums_10", "taxc-tsate-mservice")),
    HALFYEAR_YZF("halfyear",new MultiLangEnumBridge("3","VerificationNsqxEnums_11", "taxc-tsate-mservice" )),
    SEASON_YZF("season",new MultiLangEnumBridge("2", "VerificationNsqxEnums_12", "taxc-tsate-mservice")),
    MONTH_YZF("month",new MultiLangEnumBridge("1", "VerificationNsqxEnums_13", "taxc-tsate-mservice")),
    SINGLE_YZF("single",new MultiLangEnumBridge("5", "VerificationNsqxEnums_14", "taxc-tsate-mservice"));
    private final String value;
    private final MultiLangEnumBridge name;

    VerificationNsqxEnums(String value, MultiLangEnumBridge name) {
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
     * Scans constants in declaration order and returns the value of the first whose loaded name
     * equals the argument, e.g. "季报" gives "season". Matching uses the text that the
     * multi-language bridge loads, so it follows the current language. A null or unmatched name
     * gives the empty string. Because many names share one value, going from a value back to a
     * name has no single answer.
     */
    public static String getValueByName(String name) {
        for(VerificationNsqxEnums value : VerificationNsqxEnums.values()) {
            if(value.getName().equals(name)) {
                return value.getValue();
            }
        }
        return "";
    }
}
