package kd.taxc.tsate.msmessage.service.qxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The qxy history (lsxz), opening-period (qcxz) and declaration-items (sbsxxz) downloads through MessageSendPlugin. */
class QxyDownloadTest {

    @BeforeEach
    void load() {
        Host.load("example/seed.json");
    }

    private static ApiResult call(String key, boolean isQuery, String recordId, String skssqq, String skssqz) {
        Map<String, Object> params = new HashMap<>();
        params.put("key", key);
        params.put("supplier", "qxy");
        params.put("nsrsbh", "91440300MA5QXY7001");
        params.put("org", "7001");
        params.put("type", "zzsxgmnsr");
        params.put("recordid", recordId);
        params.put("skssqq", skssqq);
        params.put("skssqz", skssqz);
        params.put("isQuery", isQuery);
        return (ApiResult) Host.call("kd.taxc.tsate.mservice.MessageSendPlugin", params);
    }

    /** Starts the task, refreshes while it runs (the record stays running), refreshes again; answers the record. */
    private static DynamicObject run(String key, long recordId, String skssqq, String skssqz) {
        String id = String.valueOf(recordId);
        ApiResult start = call(key, false, id, skssqq, skssqz);
        assertTrue(start.getSuccess(), start.getMessage());
        assertEquals("2", call(key, true, id, skssqq, skssqz).getErrorCode());
        assertEquals("1", record(recordId).getString("executestatus"));
        call(key, true, id, skssqq, skssqz);
        return record(recordId);
    }

    private static DynamicObject record(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "tsate_declare_record");
    }

    private static DynamicObject[] rows(String entity, String fields) {
        return BusinessDataServiceHelper.load(entity, fields, new QFilter[0]);
    }

    @Test
    void declaredDataOfThePeriodIsSaved() {
        assertEquals("2", run("lsxz", 8011L, "2024-01-01", "2024-03-31").getString("executestatus"));
        DynamicObject[] saved = rows("bdtaxr_taxbureau_declare", "id,org,templatetype,param,data");
        assertEquals(1, saved.length);
        assertEquals("zzsxgmnsr", saved[0].getString("templatetype"));
        assertTrue(saved[0].getString("data").contains("\"tcvat_zzsxgmnsr#1#xse\":\"153000.00\""), saved[0].getString("data"));
        assertTrue(saved[0].getString("param").contains("\"bqybtse\":\"1530.00\""), saved[0].getString("param"));
    }

    @Test
    void openingDataIsTheLastDeclaredPeriod() {
        assertEquals("2", run("qcxz", 8012L, "2024-04-01", "2024-06-30").getString("executestatus"));
        DynamicObject[] saved = rows("bdtaxr_taxbureau_declare", "id,param,data");
        assertEquals(1, saved.length);
        assertTrue(saved[0].getString("data").contains("\"tcvat_zzsxgmnsr#1#ynse\":\"1530.00\""), saved[0].getString("data"));
        assertTrue(saved[0].getString("param").contains("\"declaredatatype\":\"0\""), saved[0].getString("param"));
    }

    @Test
    void noOpeningDataFailsTheRecord() {
        DynamicObject record = run("qcxz", 8012L, "2024-01-01", "2024-03-31");
        assertEquals("3", record.getString("executestatus"));
        assertTrue(record.getString("detaillog").contains("无期初数据"), record.getString("detaillog"));
        assertEquals(0, rows("bdtaxr_taxbureau_declare", "id").length);
    }

    @Test
    void declarationItemsBecomeChecklistWithFiles() {
        assertEquals("2", run("sbsxxz", 8013L, "2024-01-01", "2024-03-31").getString("executestatus"));
        DynamicObject[] groups = rows("tsate_checklist_group", "id,org,tasktype,xqzs,checklist.zsxm,checklist.zspm,checklist.jkzt,checklist.ybtse");
        assertEquals(1, groups.length);
        assertEquals(7001L, groups[0].getLong("org"));
        assertEquals(3L, groups[0].getLong("tasktype"));
        assertEquals("1", groups[0].getString("xqzs"));
        DynamicObjectCollection items = groups[0].getDynamicObjectCollection("checklist");
        assertEquals(2, items.size());
        DynamicObject vat = items.stream().filter(i -> i.getLong("zsxm") == 8101L).findFirst().get();
        assertEquals(8111L, vat.getLong("zspm"));
        assertEquals("1", vat.getString("jkzt"));
        assertEquals(0, vat.getBigDecimal("ybtse").compareTo(new java.math.BigDecimal("1530.00")));
        assertEquals(5, BusinessDataServiceHelper.load("bos_attachment", "id",
                new QFilter[]{new QFilter("pkid", "=", groups[0].getLong("id"))}).length);
    }

    @Test
    void itemsRefreshWithoutTaskFailsTheRecord() {
        call("sbsxxz", true, "8013", "2024-01-01", "2024-03-31");
        DynamicObject record = record(8013L);
        assertEquals("3", record.getString("executestatus"));
        assertTrue(record.getString("detaillog").contains("无执行中的申报信息记录"), record.getString("detaillog"));
        assertEquals(0, rows("tsate_checklist_group", "id").length);
    }
}
