/*
 * Stores and looks up rows of tsate_declare_status_info, each tying a remote task id (requestid)
 * to a declare record (recordid), a declaration (sbbid) and a request type. saveRequestId creates
 * a row in processing status and hands it to updateRequestId, which sets the ids and saves it.
 * queryOne and queryOneRequestId read back the newest matching row, and updateStatus moves a
 * record's processing rows to another status. The queryOne and SZYH lookups sort by createtime
 * descending, so their first row is the latest.
 */
package kd.taxc.tsate.business;

import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.RequestTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * 申报请求信息（远端任务号）
 */
public class TsateRequestInfoBusiness {

    private static final String ENTITY = "tsate_declare_status_info";
    private static final String ORDER_BY = "createtime desc";

    /**
     * The szyh/cloudcc request row of this declaration in this status, or null.
     */
    public static DynamicObject getSzyhRequestBySbbIdAndStatus(String sbbid, String status) {
        // Besides the declaration and the status, a row must also have the SZYH channel id and the
        // DECLARE request type to match.
        QFilter filter = new QFilter("sbbid", "=", sbbid).and(new QFilter("executestatus", "=", status))
                .and(new QFilter("channel", "=", SupplierEnum.SZYH.getId()))
                .and(new QFilter("requesttype", "=", RequestTypeEnum.DECLARE.getCode()));
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllFieldString(ENTITY), new QFilter[]{filter}, ORDER_BY);
        // Rows come newest first, so index 0 is the latest match.
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * The latest request row of this record with this type (null matches null) and status (null
     * matches any), or null.
     */
    public static DynamicObject queryOne(String recordId, String type, String status) {
        // Only recordid is filtered in the query; type and status are checked in memory below.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllFieldString(ENTITY),
                new QFilter[]{new QFilter("recordid", "=", recordId)}, ORDER_BY);
        // StringUtils.equals lets a null type match only rows whose requesttype is null, while a
        // null status skips the status check.
        return Arrays.stream(rows).filter(row -> StringUtils.equals(type, row.getString("requesttype"))
                && (status == null || status.equals(row.getString("executestatus")))).findFirst().orElse(null);
    }

    public static String queryOneRequestId(String recordId, String type, String status) {
        DynamicObject row = queryOne(recordId, type, status);
        return row == null ? null : row.getString("requestid");
    }

    /**
     * orgId and supplier may be null; a null supplier leaves channel empty.
     */
    public static void saveRequestId(String orgId, String taskId, String recordId, String sbbid, String type, SupplierEnum supplier) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("org", orgId);
        row.set("channel", supplier == null ? null : supplier.getId());
        row.set("sbbid", sbbid);
        row.set("requesttype", type);
        row.set("billstatus", "C");
        row.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        row.set("creator", RequestContext.get().getUserId());
        row.set("createtime", new Date());
        // requestid and recordid are set, and the row is saved, by updateRequestId.
        updateRequestId(taskId, recordId, row);
    }

    public static void saveRequestId(String taskId, String recordId, String sbbid, String type) {
        saveRequestId(null, taskId, recordId, sbbid, type, null);
    }

    /**
     * Puts the task id and record id on the row and saves it.
     */
    public static void updateRequestId(String taskId, String recordId, DynamicObject row) {
        row.set("requestid", taskId);
        row.set("recordid", recordId);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Sets the record's processing request rows to the status.
     */
    public static void updateStatus(String recordId, ExecuteStatusEnum status) {
        // Only rows still in processing status change, so rows already finished keep their status.
        QFilter filter = new QFilter("recordid", "=", recordId)
                .and(new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode()));
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllFieldString(ENTITY), new QFilter[]{filter});
        for (DynamicObject row : rows) {
            row.set("executestatus", status.getCode());
        }
        SaveServiceHelper.save(rows);
    }
}
