// Stand-in for the sibling tax module's disabled-employment-fund ledger helper: reads the ledger row of a declaration from the store.
package kd.taxc.bdtaxr.common.helper.totf;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

import host.Store;

/** Ledger rows are entity totf_cjrjybzj_account with a sbbid field; the data is every field of the row. */
public class TotfAccountDetailServiceHelper {

    private static final String ACCOUNT = "totf_cjrjybzj_account";

    public static TaxResult<Map<String, Object>> getCjrjybzjAccountDetailBySbbId(Long sbbid) {
        DynamicObject row = QueryServiceHelper.queryOne(ACCOUNT, "id", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        if (row == null) {
            return new TaxResult<>(false, null, "no ledger for sbbid " + sbbid, null);
        }
        return new TaxResult<>(Store.find(ACCOUNT, row.get("id")));
    }
}
