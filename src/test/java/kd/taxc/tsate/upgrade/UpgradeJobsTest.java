package kd.taxc.tsate.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tsate.business.TsatePramSettingBusiness;

class UpgradeJobsTest {

    @BeforeEach
    void seed() {
        Host.load("example/seed.json");
    }

    private static Map<String, String> column(String route, String sql, String key, String value) {
        Map<String, String> out = new HashMap<>();
        DataSet ds = DB.queryDataSet("test", DBRoute.of(route), sql);
        while (ds.hasNext()) {
            Row row = ds.next();
            out.put(row.getString(key), row.getString(value));
        }
        ds.close();
        return out;
    }

    @Test
    void paramSettingTypesAreSetAndType1ValuesEncoded() {
        Host.call(ParamSettingUpgradeService.class.getName(), null);
        Map<String, String> types = column("taxc", "select fkey, ftype from t_tsate_param_setting", "fkey", "ftype");
        Map<String, String> values = column("taxc", "select fkey, fvalue from t_tsate_param_setting", "fkey", "fvalue");
        assertEquals("0", types.get("upg_empty"));
        assertEquals("0", types.get("upg_secret"));
        assertEquals("2", types.get("upg_other"));
        assertEquals(TsatePramSettingBusiness.getEncodeValueInUpgrade("secret"), values.get("upg_secret"));
        assertEquals("plain", values.get("upg_empty"));
    }

    @Test
    void sbpzPeriodsFollowChannelAndSource() {
        UpgradeResult result = (UpgradeResult) Host.call(SbpzSssqUpgradeService.class.getName(), null);
        assertTrue(result.isSuccess());
        Map<String, String> from = column("taxc", "select fid, fskssqq from t_tsate_sbpz_admin", "fid", "fskssqq");
        Map<String, String> to = column("taxc", "select fid, fskssqz from t_tsate_sbpz_admin", "fid", "fskssqz");
        // downloaded through cloudcc: the month before fsbqj
        assertTrue(from.get("2401").startsWith("2024-02-01"), from.get("2401"));
        assertTrue(to.get("2401").startsWith("2024-02-29"), to.get("2401"));
        // downloaded through yzf, and entered by hand: fsbqj's own month
        assertTrue(from.get("2402").startsWith("2024-03-01"));
        assertTrue(from.get("2403").startsWith("2024-03-01"));
        // no channel configured: left as it was
        assertEquals(null, from.get("2404"));
    }

    @Test
    void sbpzServiceRunsTheUpgrade() {
        Host.call(SbpzSssqService.class.getName(), null);
        Map<String, String> from = column("taxc", "select fid, fskssqq from t_tsate_sbpz_admin", "fid", "fskssqq");
        assertTrue(from.get("2401").startsWith("2024-02-01"));
    }

    @Test
    void permissionItemsMoveToTheNewListForBasedataOnly() {
        UpgradeResult result = (UpgradeResult) Host.call(DeclareQueryListPremUpdateService.class.getName(), null);
        assertTrue(result.isSuccess());
        Map<String, String> user = column("sys", "select fid, fentitytypeid from t_perm_userpermdetail", "fid", "fentitytypeid");
        assertEquals("tsate_multideclare_list", user.get("1"));
        assertEquals("tsate_declare_query_list", user.get("2"));
        assertEquals("tsate_declare_query_list", user.get("3"));
        Map<String, String> role = column("sys", "select fid, fentitytypeid from t_perm_rolepermdetial", "fid", "fentitytypeid");
        assertEquals("tsate_multideclare_list", role.get("1"));
    }

    @Test
    void emptyOrMissingLogFilesAreCleared() {
        Host.call(DeclareRecordCleanEmptyLog.class.getName(), null);
        Map<String, String> logs = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tsate_declare_record", "id,deallog", null)) {
            logs.put(row.getString("id"), row.getString("deallog"));
        }
        assertEquals("", logs.get("2201"));
        assertEquals("", logs.get("2202"));
        assertEquals("FILE:logs/full.txt", logs.get("2203"));
        assertEquals("FILE:logs/missing.txt", logs.get("2204"));
    }

    @Test
    void checklistRowsAreGroupedOnceByMonthOrDay() {
        Host.call(CheckListUpgradeService.class.getName(), null);
        Host.call(CheckListUpgradeService.class.getName(), null);
        DynamicObject[] heads = BusinessDataServiceHelper.load("tsate_checklist_group",
                "id,org,datasource,rqfz,tasktype,historyflag,checklist,checklist.id",
                new QFilter[]{new QFilter("historyflag", "=", "1")});
        List<Integer> sizes = new ArrayList<>();
        for (DynamicObject head : heads) {
            assertEquals(3L, head.getLong("tasktype"));
            sizes.add(head.getDynamicObjectCollection("checklist").size());
        }
        sizes.sort(null);
        // download rows of one month share a head; hand-entered rows are grouped per day
        assertEquals("[1, 1, 2]", sizes.toString());
    }
}
