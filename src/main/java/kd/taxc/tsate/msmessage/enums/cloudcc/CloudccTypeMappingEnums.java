/*
 * Ties each cloud type code to a localized, comma-separated list of fee names and looks that list
 * up by code.
 */
package kd.taxc.tsate.msmessage.enums.cloudcc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum CloudccTypeMappingEnums {
    QTSF_TYSB("qtsf_tysbb",new MultiLangEnumBridge("工会经费,水利行政事业性收费收入,工会筹备金", "CloudccTypeMappingEnums_2", "taxc-tsate-mservice")),
    QTSF_FSSTYSB("qtsf_fsstysbb",new MultiLangEnumBridge("城镇垃圾处理费", "CloudccTypeMappingEnums_1", "taxc-tsate-mservice"));

    private final String type;
    private final MultiLangEnumBridge typeName;

    CloudccTypeMappingEnums(String type, MultiLangEnumBridge typeName) {
        this.type = type;
        this.typeName = typeName;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName==null?"":typeName.loadKDString();
    }

    /**
     * Returns the names of the first constant whose code equals the argument, split on commas, so
     * the default text for "qtsf_tysbb" gives three entries. A null or unknown code gives a new
     * empty list. The list from a match is fixed-size.
     */
    public static List<String> getTypeNameByCode(String type) {
        for (CloudccTypeMappingEnums value : CloudccTypeMappingEnums.values()) {
            if (value.getType().equals(type)) {
                return Arrays.asList(value.getTypeName().split(","));
            }
        }
        return new ArrayList<>();
    }
}
