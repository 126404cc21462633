/*
 * Runs the qxy download jobs through startAndRefresh and checks what they save. The history (lsxz)
 * and opening-period (qcxz) jobs write one row to bdtaxr_taxbureau_declare, with a data JSON and a
 * param JSON. The declaration-items job (sbsxxz) writes a checklist group with items and
 * attachments. Records 8011, 8012 and 8013 belong to these three jobs in that order. Each failure
 * test checks that the record is set to "3", that its detaillog contains a specific message and
 * that nothing is saved.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.JobTest;

import org.junit.jupiter.api.Test;

/** The qxy history (lsxz), opening-period (qcxz) and declaration-items (sbsxxz) downloads. */
class QxyDownloadTest extends JobTest {

    /**
     * Reads every row of the table with no filter, so the length checks count all saved downloads.
     */
    private static DynamicObject[] saved() {
        return rows("bdtaxr_taxbureau_declare", "id,templatetype,param,data", null, null);
    }

    @Test
    void declaredDataOfThePeriodIsSaved() {
        startAndRefresh("qxy_lsxz");
        assertEquals("2", status(8011));
        DynamicObject[] saved = saved();
        assertEquals(1, saved.length);
        assertEquals("zzsxgmnsr", saved[0].getString("templatetype"));
        // The data JSON holds the period's sales figure, and the param JSON holds the tax payable
        // of 1530.00.
        assertTrue(saved[0].getString("data").contains("\"tcvat_zzsxgmnsr#1#xse\":\"153000.00\""), saved[0].getString("data"));
        assertTrue(saved[0].getString("param").contains("\"bqybtse\":\"1530.00\""), saved[0].getString("param"));
    }

    @Test
    void undeclaredPeriodFailsTheRecord() {
        // The undeclared variant returns no data for the selected period, so the record fails with
        // the missing-period message and saves no row.
        startAndRefresh("qxy_lsxz_undeclared");
        assertEquals("3", status(8011));
        assertTrue(row("tsate_declare_record", 8011).getString("detaillog").contains("返回数据中找不到选择申报表对应申报属期数据"));
        assertEquals(0, saved().length);
    }

    @Test
    void openingDataIsTheLastDeclaredPeriod() {
        startAndRefresh("qxy_qcxz");
        assertEquals("2", status(8012));
        DynamicObject[] saved = saved();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getString("data").contains("\"tcvat_zzsxgmnsr#1#ynse\":\"1530.00\""), saved[0].getString("data"));
        // The opening data carries the tax amount of the last declared period, and the param has
        // declaredatatype "0".
        assertTrue(saved[0].getString("param").contains("\"declaredatatype\":\"0\""), saved[0].getString("param"));
    }

    @Test
    void noOpeningDataFailsTheRecord() {
        // The extra key-value pairs set a first-quarter period for which there is no opening data.
        startAndRefresh("qxy_qcxz", "skssqq", "2024-01-01", "skssqz", "2024-03-31");
        assertEquals("3", status(8012));
        assertTrue(row("tsate_declare_record", 8012).getString("detaillog").contains("无期初数据"));
        assertEquals(0, saved().length);
    }

    @Test
    void declarationItemsBecomeChecklistWithFiles() {
        startAndRefresh("qxy_sbsxxz");
        assertEquals("2", status(8013));
        DynamicObject[] groups = rows("tsate_checklist_group", "id,org,tasktype,xqzs,checklist.zsxm,checklist.zspm,checklist.jkzt,checklist.ybtse", null, null);
        assertEquals(1, groups.length);
        // The group belongs to org 7001 with task type 3, and it holds exactly two checklist
        // items.
        assertEquals(7001L, groups[0].getLong("org"));
        assertEquals(3L, groups[0].getLong("tasktype"));
        assertEquals("1", groups[0].getString("xqzs"));
        assertEquals(2, groups[0].getDynamicObjectCollection("checklist").size());
        // Finds the VAT item by its zsxm id rather than by position in the collection.
        DynamicObject vat = groups[0].getDynamicObjectCollection("checklist").stream().filter(i -> i.getLong("zsxm") == 8101L).findFirst().get();
        assertEquals(8111L, vat.getLong("zspm"));
        assertEquals("1", vat.getString("jkzt"));
        // Uses compareTo so that a stored value of 1530 with a different scale still matches
        // 1530.00.
        assertEquals(0, vat.getBigDecimal("ybtse").compareTo(new BigDecimal("1530.00")));
        // Five attachments must be linked to the group's id.
        assertEquals(5, rows("bos_attachment", "id", "pkid", groups[0].getLong("id")).length);
    }

    @Test
    void itemsRefreshWithoutTaskFailsTheRecord() {
        // Runs only the refresh with no task started, so record 8013 fails with the
        // no-running-declaration message and no group is written.
        run(MSP, "qxy_sbsxxz_refresh");
        assertEquals("3", status(8013));
        assertTrue(row("tsate_declare_record", 8013).getString("detaillog").contains("无执行中的申报信息记录"));
        assertEquals(0, rows("tsate_checklist_group", "id", null, null).length);
    }
}
