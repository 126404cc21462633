/*
 * Looks up tsate_zsxm and tsate_zspm rows by name. getZspmCheckTaxtype then picks, from zspm rows
 * sharing a name, the one whose zsxm points to a given zsxm id, since one name can match rows
 * under different zsxm.
 */
package kd.taxc.tsate.business;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 征收项目（tsate_zsxm）与征收品目（tsate_zspm，所属征收项目 zsxm）
 */
public class TsateZspmAndZsxmBusiness {

    private static final String ZSXM = "tsate_zsxm";
    private static final String ZSPM = "tsate_zspm";

    public static DynamicObjectCollection getZspmByNames(List<String> names) {
        return QueryServiceHelper.query(ZSPM, "id,name,zsxm", new QFilter[]{new QFilter("name", "in", names)});
    }

    public static DynamicObjectCollection getZsxmByNames(List<String> names) {
        return QueryServiceHelper.query(ZSXM, "id,name", new QFilter[]{new QFilter("name", "in", names)});
    }

    /**
     * The id of the item that belongs to the tax zsxmId among the same-named items, or null.
     */
    public static Long getZspmCheckTaxtype(List<DynamicObject> zspms, Long zsxmId) {
        // A null zsxmId matches nothing, so the result is null; with several matches, the first in
        // list order wins.
        return zspms.stream().filter(zspm -> zsxmId != null && Objects.equals(zsxmId, zspm.getLong("zsxm")))
                .map(zspm -> zspm.getLong("id")).findFirst().orElse(null);
    }
}
