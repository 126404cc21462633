package kd.taxc.tsate.business;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.enums.TaxEnum;

/**
 * 财产行为税一表通子税种
 */
public class TsateCcxwsBussiness {

    private static final String CCXWS_ZB = "tcret_ccxws_zb_hb";

    /**
     * The sub-taxes of each combined declaration, keyed by its sbbid as text. A declaration with no
     * sub-table row of a known tax is left out.
     */
    public static Map<String, Set<TaxEnum>> queryCcxwsSbbTaxType2(List<String> sbbIds) {
        Map<String, Set<TaxEnum>> result = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query(CCXWS_ZB, "sbbid,taxtype", new QFilter[]{new QFilter("sbbid", "in", sbbIds)})) {
            for (TaxEnum tax : TaxEnum.values()) {
                if (tax.getName().equals(row.getString("taxtype"))) {
                    result.computeIfAbsent(row.getString("sbbid"), k -> EnumSet.noneOf(TaxEnum.class)).add(tax);
                }
            }
        }
        return result;
    }
}
