/*
 * Runs upgrade services by class name through Host.call, then checks the rows they leave, read raw
 * from the taxc and sys routes with column or through the inherited row and rows helpers. The
 * period test calls load() before each of its two entry points, and the checklist test runs its
 * service twice to show that a second run adds no groups.
 */
package kd.taxc.tsate.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.taxc.tsate.JobTest;
import kd.taxc.tsate.business.TsatePramSettingBusiness;

class UpgradeJobsTest extends JobTest {

    /**
     * Maps each key column value to the value column, both read as strings, from an unfiltered
     * select such as "select fkey, ftype from t_tsate_param_setting"; a key that appears twice
     * keeps the last row read. The names are concatenated into the SQL text as given.
     */
    private static Map<String, String> column(String route, String table, String key, String value) {
        Map<String, String> out = new HashMap<>();
        DataSet ds = DB.queryDataSet("test", DBRoute.of(route), "select " + key + ", " + value + " from " + table);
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
        Map<String, String> types = column("taxc", "t_tsate_param_setting", "fkey", "ftype");
        Map<String, String> values = column("taxc", "t_tsate_param_setting", "fkey", "fvalue");
        // upg_empty and upg_secret both end with type "0", but only upg_secret's value changes, to
        // what getEncodeValueInUpgrade gives for "secret"; upg_empty keeps "plain".
        assertEquals("0", types.get("upg_empty"));
        assertEquals("plain", values.get("upg_empty"));
        assertEquals("0", types.get("upg_secret"));
        assertEquals(TsatePramSettingBusiness.getEncodeValueInUpgrade("secret"), values.get("upg_secret"));
        assertEquals("2", types.get("upg_other"));
    }

    @Test
    void sbpzPeriodsFollowChannelAndSourceThroughBothEntryPoints() {
        // SbpzSssqUpgradeService and SbpzSssqService must meet the same expectations, with load()
        // called before each run.
        for (Class<?> upgrade : new Class<?>[]{SbpzSssqUpgradeService.class, SbpzSssqService.class}) {
            load();
            Host.call(upgrade.getName(), null);
            Map<String, String> from = column("taxc", "t_tsate_sbpz_admin", "fid", "fskssqq");
            Map<String, String> to = column("taxc", "t_tsate_sbpz_admin", "fid", "fskssqz");
            // downloaded through cloudcc: the month before fsbqj
            assertTrue(from.get("2401").startsWith("2024-02-01"), from.get("2401"));
            // The end is the last day of February 2024, the 29th, since 2024 is a leap year.
            assertTrue(to.get("2401").startsWith("2024-02-29"), to.get("2401"));
            // downloaded through yzf, and entered by hand: fsbqj's own month
            assertTrue(from.get("2402").startsWith("2024-03-01"));
            assertTrue(from.get("2403").startsWith("2024-03-01"));
            // no channel configured: left as it was
            assertEquals(null, from.get("2404"));
        }
    }

    @Test
    void permissionItemsMoveToTheNewListForBasedataOnly() {
        Host.call(DeclareQueryListPremUpdateService.class.getName(), null);
        Map<String, String> user = column("sys", "t_perm_userpermdetail", "fid", "fentitytypeid");
        // Only user row 1 moves to tsate_multideclare_list; rows 2 and 3 must end as
        // tsate_declare_query_list, and role row 1 must move as well.
        assertEquals("tsate_multideclare_list", user.get("1"));
        assertEquals("tsate_declare_query_list", user.get("2"));
        assertEquals("tsate_declare_query_list", user.get("3"));
        assertEquals("tsate_multideclare_list", column("sys", "t_perm_rolepermdetial", "fid", "fentitytypeid").get("1"));
    }

    @Test
    void emptyOrMissingLogFilesAreCleared() {
        Host.call(DeclareRecordCleanEmptyLog.class.getName(), null);
        // Rows 2201 and 2202 must end with an empty deallog, while 2203 keeps its FILE: reference.
        assertEquals("", row("tsate_declare_record", 2201).getString("deallog"));
        assertEquals("", row("tsate_declare_record", 2202).getString("deallog"));
        assertEquals("FILE:logs/full.txt", row("tsate_declare_record", 2203).getString("deallog"));
        // another task type
        assertEquals("FILE:logs/missing.txt", row("tsate_declare_record", 2204).getString("deallog"));
    }

    @Test
    void checklistRowsAreGroupedOnceByMonthOrDay() {
        Host.call(CheckListUpgradeService.class.getName(), null);
        // A second run must not regroup rows already grouped, so the sizes below are those of a
        // single run.
        Host.call(CheckListUpgradeService.class.getName(), null);
        List<Integer> sizes = new ArrayList<>();
        for (DynamicObject head : rows("tsate_checklist_group", "id,tasktype,checklist,checklist.id", "historyflag", "1")) {
            assertEquals(3L, head.getLong("tasktype"));
            sizes.add(head.getDynamicObjectCollection("checklist").size());
        }
        // Sorting removes the dependence on the order in which the heads are read.
        sizes.sort(null);
        // download rows of one month share a head; hand-entered rows are grouped per day
        assertEquals("[1, 1, 2]", sizes.toString());
    }
}
