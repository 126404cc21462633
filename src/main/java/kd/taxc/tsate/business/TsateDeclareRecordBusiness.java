package kd.taxc.tsate.business;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * 申报执行记录
 */
public class TsateDeclareRecordBusiness {

    private static final String ENTITY = "tsate_declare_record";

    /**
     * The record with this id, or null.
     */
    public static DynamicObject getRecordById(Long id) {
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * The record with this id when its executestatus is the status, else null.
     */
    public static DynamicObject getRecordByIdAndStatus(Long id, ExecuteStatusEnum status) {
        DynamicObject record = getRecordById(id);
        return record != null && status.getCode().equals(record.getString("executestatus")) ? record : null;
    }

    /**
     * The latest record of this org, execute type, channel code and status, or null.
     */
    public static DynamicObject getRecordByBusinessField(String orgId, String executeType, String channelCode, ExecuteStatusEnum status) {
        QFilter filter = new QFilter("org", "=", Long.valueOf(orgId)).and(new QFilter("executetype", "=", executeType))
                .and(new QFilter("channel.number", "=", channelCode)).and(new QFilter("executestatus", "=", status.getCode()));
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllFieldString(ENTITY), new QFilter[]{filter}, "createtime desc");
        return records.length == 0 ? null : records[0];
    }

    /**
     * Creates and saves a processing record of this org, execute type and channel.
     */
    public static DynamicObject assembleDeclareRecord(String orgId, ExecuteTypeEnums type, SupplierEnum supplier) {
        long id = DB.genLongId(ENTITY);
        Date now = new Date();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("id", id);
        record.set("billno", type.getExecuteType() + id);
        record.set("billstatus", "C");
        record.set("org", Long.valueOf(orgId));
        record.set("executetype", type.getExecuteType());
        record.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        record.set("channel", supplier.getId());
        record.set("declarechannel", supplier.getId());
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", now);
        record.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * Puts the log text into the record's detaillog (detaillog_tag keeps the appended trail); the caller saves.
     */
    public static void setLogDetail(DynamicObject record, StringBuilder log) {
        record.set("detaillog", log.toString());
    }

    /**
     * Appends the text to the detail log of the record and saves it.
     */
    public static void appendDetailLog(Long recordId, String text) {
        DirectDeclareLogUtils.dealDetailLog(new StringBuilder(text), recordId);
    }
}
