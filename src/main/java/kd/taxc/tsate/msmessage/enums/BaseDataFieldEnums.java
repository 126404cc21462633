/*
 * Maps a form entity identifier to a comma-separated list of dotted field paths, such as number
 * and projectname under one base-data field. getFieldsByEntityId looks that list up by identifier.
 */
package kd.taxc.tsate.msmessage.enums;

/**
 * 存放申报中基础资料相关的信息
 */
public enum BaseDataFieldEnums {
    QYSDSNB_A107010("tccit_qysds_a107010","jjkcbljjsff.number,jjkcbljjsff.projectname"),
    QYSDSNB_A107011("tccit_qysds_a107011","tzxzbasedata.number,tzxzbasedata.projectname"),
    QYSDSNB_A107011_DYN("tccit_qysds_a107011_dyn","tzxzbasedata.number,tzxzbasedata.projectname"),
    QYSDSNB_A107011_DYN1("tccit_qysds_a107011_dyn1","tzxzbasedata.number,tzxzbasedata.projectname"),
    QYSDSNB_A109010_FZ_DYN("tccit_qysds_a109010_dyn","fzjgyhbasedata.number,fzjgyhbasedata.projectname"),
    QYSDSNB_A107012_MX("tccit_qysds_a107012_mx","jjkcbljjsff.number,jjkcbljjsff.projectname"),
    CCXWS_FCS_CZ("tcret_pbt_fcs_hire_sum","rententryentity.hirearea,taxauthority.name,entryentity.jmcode,entryentity.amount,entryentity.jmamount"),
    CCXWS_FCS_Cj("tcret_pbt_fcs_price_sum","taxauthority.name,entryentity.jmcode,entryentity.amount,entryentity.jmamount"),
    CCXWS_CZTDS("tcret_pbt_tds_sum","taxauthority.name,sourceid.masterid,entryentity.jmcode,entryentity.amount,entryentity.jmamount"),
    QYSDSJB("tccit_qysds_zb","admindivision.areacode"),
    /**
     * ZDSYBS_YD and ZDSYBS_JD share the entity tcvvt_product and the same field list, so a lookup
     * by that identifier returns the same result whichever constant matches.
     */
    ZDSYBS_YD("tcvvt_product","cpmc.name"),
    ZDSYBS_JD("tcvvt_product","cpmc.name");


    private String entityId;
    private String fields;

    BaseDataFieldEnums(String entityId, String fields){
        this.entityId = entityId;
        this.fields = fields;
    }

    public String getFields() {
        return fields;
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * 通过entityId的key值获取value属性
     *
     * @param entityId 表单标识
     * @return key的属性
     */
    public static String getFieldsByEntityId(String entityId) {
        // Scans the constants in declaration order and returns the first exact, case-sensitive
        // match. An unknown or null entityId matches nothing and yields an empty string, not null.
        for (BaseDataFieldEnums value : BaseDataFieldEnums.values()) {
            if (value.getEntityId().equals(entityId)) {
                return value.getFields();
            }
        }
        return "";
    }
}
