package kd.taxc.tsate.business;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 申报检查分组（表头 tsate_checklist_group，分录 checklist）
 */
public class TsateDeclareChecklistBusiness {

    private static final String GROUP = "tsate_checklist_group";
    private static final String CHECKLIST = "checklist";
    private static final String HISTORY_FLAG = "1";

    /**
     * The groups built from the old flat list, with their checklist rows.
     */
    public static DynamicObject[] getHistoryData() {
        return BusinessDataServiceHelper.load(GROUP, "id,checklist.id", new QFilter[]{new QFilter("historyflag", "=", HISTORY_FLAG)});
    }

    /**
     * An unsaved group head; flag is its initial xqzs (attachment) mark.
     */
    public static DynamicObject newGroupInstance(Long org, String datasource, Long creator, Date time, Date rqfz, Long taskTypeId, String flag) {
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject(GROUP);
        head.set("org", org);
        head.set("datasource", datasource);
        head.set("creator", creator);
        head.set("gxsj", time);
        head.set("rqfz", rqfz);
        head.set("tasktype", taskTypeId);
        head.set("xqzs", flag);
        return head;
    }

    public static DynamicObjectCollection newBodyByChecklisHead(DynamicObject head) {
        return head.getDynamicObjectCollection(CHECKLIST);
    }

    /**
     * Appends a checklist row holding the listed fields of src (id included).
     */
    public static void createBodyByObject(DynamicObjectCollection checklist, DynamicObject src, String fields, String sep) {
        DynamicObject body = checklist.addNew();
        for (String field : fields.split(sep)) {
            body.set(field, src.get(field));
        }
    }

    /**
     * A checklist row holding the values; not added to the checklist.
     */
    public static DynamicObject newInstanceBody(DynamicObjectCollection checklist, Map<String, Object> values) {
        DynamicObject body = checklist.addNew();
        checklist.remove(checklist.size() - 1);
        values.forEach(body::set);
        return body;
    }

    /**
     * Saves the group as the only one of its org, task type and month of rqfz: an earlier group of
     * that month (not one made from the old flat list) is replaced and its id kept.
     */
    public static void savaGroupByCurrentMonth(DynamicObject head, Date rqfz, long taskTypeId) {
        QFilter filter = new QFilter("org", "=", head.getLong("org")).and(new QFilter("tasktype", "=", taskTypeId));
        String month = DateUtils.format(rqfz, "yyyy-MM");
        for (DynamicObject old : BusinessDataServiceHelper.load(GROUP, "id,rqfz,historyflag", new QFilter[]{filter})) {
            if (!HISTORY_FLAG.equals(old.getString("historyflag")) && old.getDate("rqfz") != null
                    && month.equals(DateUtils.format(old.getDate("rqfz"), "yyyy-MM"))) {
                head.set("id", old.getLong("id"));
                break;
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{head});
    }
}
