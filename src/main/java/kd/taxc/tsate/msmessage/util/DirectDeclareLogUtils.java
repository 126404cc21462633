/*
 * Keeps a tax declaration main record and its task-monitoring record ("tsate_declare_record") in
 * step as declare or pay results arrive, and stores process logs as uploaded text files. The two
 * status-update paths load both records, change the main record's status fields inside a
 * transaction, save them, and compare executestatus to decide whether the log is uploaded. Each
 * takes a snapshot of the main record before any change and fires change events only after the
 * transaction handle is closed. The smaller helpers each load a record by id, change one area
 * (status, tax period, picture data, detail log) and save it.
 */
package kd.taxc.tsate.msmessage.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.event.DeclareMainStatusChangedEventBusiness;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;

import org.apache.commons.lang3.StringUtils;

public class DirectDeclareLogUtils {

    /**
     * Platform line separator, used only by dealDetailLog to put each appended entry on its own
     * line.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    private static Log logger = LogFactory.getLog(DirectDeclareLogUtils.class);

    /**
     * Same as the full overload with alwaysLog false, so the log is uploaded only when
     * executestatus changes.
     */
    public static void updateDeclareStatusCompatible(String sbbid, Long recordId, String updateType, String declareStatus, String executeStatus, StringBuilder failedLog) {
        updateDeclareStatusCompatible(sbbid, recordId, updateType, declareStatus, executeStatus, failedLog, false);
    }

    /**
     * updateType picks the field to change, "declarestatus" or "paystatus", and declareStatus is
     * its new value. Any other updateType changes no field, but the main table and the record are
     * still saved. failedLog is uploaded only when executeStatus differs from the record's current
     * value, unless alwaysLog is true.
     */
    public static void updateDeclareStatusCompatible(String sbbid, Long recordId, String updateType, String declareStatus, String executeStatus, StringBuilder failedLog, boolean alwaysLog) {
        DynamicObject oldData;
        DynamicObject newData;
        // The handle is marked for rollback in the catch and closed in finally on every path,
        // including the early return; the event at the end of the method therefore runs outside
        // the transaction.
        TXHandle tx = TX.required();
        try {
            DynamicObject declare = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(Long.valueOf(sbbid));
            DynamicObject recordObj = TsateDeclareRecordBusiness.getRecordById(recordId);
            // Returning here skips every save and the change event; the finally block still closes
            // the transaction.
            if (declare == null || recordObj == null) {
                logger.info("未找到对应的申报表主表记录或报税任务监控记录 sbbid={} recordId={}", sbbid, recordId);
                return;
            }
            // Taken before any set call so the event sent at the end can compare the values before
            // and after the change.
            oldData = DeclareMainStatusChangedEventBusiness.copyData(declare);

            String sbStatus = declare.getString("declarestatus");
            String kkStatus = declare.getString("paystatus");
            DeclareOperationEnum operation = null;
            // While the main record is in "editing", a declarestatus update is ignored; a
            // paystatus update below is still applied.
            if (!"editing".equals(sbStatus)) {
                if ("declarestatus".equals(updateType)) {
                    declare.set(updateType, declareStatus);
                    operation = DeclareOperationEnum.DIRECTDECLARE;
                    // With a tax due of zero or less there is nothing to pay: bqybtse 0 gives
                    // compareTo 0 and paystatus becomes "nopay", while 120.50 gives -1 and
                    // paystatus is left as it was. A null bqybtse makes compareTo throw, which
                    // ends in rollback and KDBizException.
                    if ("declared".equals(declareStatus)) {
                        // 申报
                        operation = DeclareOperationEnum.APPLY;
                        BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
                        if (BigDecimal.ZERO.compareTo(bqybtse) >= 0) {
                            declare.set("paystatus", "nopay");
                        }
                    } else if ("declarefailed".equals(declareStatus) || "editing".equals(declareStatus)) {
                        // Reached for both "declarefailed" and "editing"; only "editing" goes on
                        // to reset the declare and pay fields.
                        ConnectConfigService.dealFkxx(null, sbbid, false);
                        if ("editing".equals(declareStatus)) {
                            if ("payfailed".equals(kkStatus)) {
                                // 上次操作扣款失败，本次还原
                                declare.set("paystatus", "unpaid");
                            }
                            // A return to editing clears the declare method, pay type and both
                            // dates, and sets the payer and declarer ids to 0.
                            declare.set("modifytime", new Date());
                            declare.set("modifier", RequestContext.get().getCurrUserId());
                            declare.set("declaremethod", "");
                            declare.set("paytype", "");
                            declare.set("sbrq", null);
                            declare.set("paydate", null);
                            declare.set("payer", 0L);
                            declare.set("declarer", 0L);
                        }
                    }
                }
            }
            // Checked on its own, whatever the declare status. The operation is DIRECTPAY, or PAY
            // when the new value is "paid"; any other value is stored with no further field
            // changes.
            if ("paystatus".equals(updateType)) {
                operation = DeclareOperationEnum.DIRECTPAY;
                declare.set(updateType, declareStatus);
                if ("paid".equals(declareStatus)) {
                    operation = DeclareOperationEnum.PAY;
                    declare.set("paytype", "1");
                    declare.set("paydate", new Date());
                } else if ("unpaid".equals(declareStatus)) {
                    declare.set("modifytime", new Date());
                    declare.set("modifier", RequestContext.get().getCurrUserId());
                    declare.set("paytype", "");
                    declare.set("paydate", null);
                    declare.set("payer", 0L);
                } else if ("nopay".equals(declareStatus)) {
                    declare.set("modifytime", new Date());
                    declare.set("modifier", RequestContext.get().getCurrUserId());
                    declare.set("paytype", "");
                    declare.set("paydate", null);
                    // "nopay" clears payer to null, whereas "unpaid" sets it to 0.
                    declare.set("payer", null);
                }
            }
            newData = declare;
            //更新申报主表
            DeclarationMainFormBusniess.updateSingleDeclareMainTable(declare, operation);
            boolean statusChanged = false;
            if (recordObj != null) {
                // StringUtils.equals is null-safe, so a null new status against a null stored
                // status counts as unchanged and no log is uploaded unless alwaysLog is set.
                if (!StringUtils.equals(executeStatus, recordObj.getString("executestatus"))) {
                    recordObj.set("modifytime", new Date());
                    recordObj.set("executestatus", executeStatus);
                    statusChanged = true;
                }
                if (statusChanged || alwaysLog) {
                    uploadLog(failedLog, recordObj);
                }
                // The record is saved even when nothing changed, which keeps deallog in step when
                // alwaysLog uploaded a log.
                SaveServiceHelper.save(new DynamicObject[]{recordObj});
            }
        } catch (Exception e) {
            tx.markRollback();
            logger.error(String.format("更新申报或扣款状态失败 %s %s", ExceptionUtils.getExceptionStackTraceMessage(e), sbbid));
            // Only the message is carried into KDBizException; the full stack trace is in the
            // error log written just before.
            throw new KDBizException(e.getMessage());
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
        DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(oldData, newData);
    }

    /**
     * Same as the full overload with alwaysLog false.
     */
    public static void updateDeclareStatusAndBackupData(String sbbid, Long recordId, String updateType, String declareStatus, String executeStatus, StringBuilder failedLog) {
        updateDeclareStatusAndBackupData(sbbid, recordId, updateType, declareStatus, executeStatus, failedLog, false);
    }

    /**
     * Same status rules as updateDeclareStatusCompatible, but the main record is loaded straight
     * from "tcvat_nsrxx" and saved with SaveServiceHelper. recordId may be null, in which case no
     * record is updated or logged. It also calls the DeferPayApplyService business service on
     * declare and pay, and after commit it syncs the data to the other model and fires two change
     * events.
     */
    public static void updateDeclareStatusAndBackupData(String sbbid, Long recordId, String updateType, String declareStatus, String executeStatus, StringBuilder failedLog, boolean alwaysLog) {

        DeclareOperationEnum operation = null;
        DynamicObject oldData;
        DynamicObject newData;
        TXHandle tx = TX.required();
        try {
            // A non-numeric sbbid throws NumberFormatException inside the try, so it also ends in
            // rollback and KDBizException.
            DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbid), "tcvat_nsrxx");
            oldData = DeclareMainStatusChangedEventBusiness.copyData(declare);
            DynamicObject recordObj = null;
            if (recordId != null) {
                recordObj = BusinessDataServiceHelper.loadSingle(recordId, "tsate_declare_record");
            }
            String sbStatus = declare.getString("declarestatus");
            String kkStatus = declare.getString("paystatus");
            declare.getString("type");
            if (!"editing".equals(sbStatus)) {
                if ("declarestatus".equals(updateType)) {
                    operation = DeclareOperationEnum.DIRECTDECLARE;
                    declare.set(updateType, declareStatus);
                    if ("declared".equals(declareStatus)) {
                        operation = DeclareOperationEnum.APPLY;
                        //调用缴纳单接口
                        try {
                            // Runs before the main record is saved in this method. A failure is
                            // only logged, so the status change still goes ahead.
                            DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "manualDeclare", new Object[]{Collections.singletonList(declare.getLong("id"))});
                        } catch (Exception e) {
                            logger.error(String.format("调用缴纳单接口异常 申报状态 %s %s", e, sbbid));
                        }
                        BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
                        if (BigDecimal.ZERO.compareTo(bqybtse) >= 0) {
                            declare.set("paystatus", "nopay");
                        }
                    } else if ("declarefailed".equals(declareStatus) || "editing".equals(declareStatus)) {
                        ConnectConfigService.dealFkxx(null, sbbid, false);
                        if ("editing".equals(declareStatus)) {
                            if ("payfailed".equals(kkStatus)) {
                                // 上次操作扣款失败，本次还原
                                declare.set("paystatus", "unpaid");
                            }
                            declare.set("modifytime", new Date());
                            // This path reads getUserId and clears declaretype, where the other
                            // overload reads getCurrUserId and clears declaremethod.
                            declare.set("modifier", RequestContext.get().getUserId());
                            declare.set("declaretype", "");
                            declare.set("paytype", "");
                            declare.set("sbrq", null);
                            declare.set("paydate", null);
                            declare.set("payer", 0L);
                            declare.set("declarer", 0L);
                        }
                    }
                }
            }
            if ("paystatus".equals(updateType)) {
                operation = DeclareOperationEnum.DIRECTPAY;
                declare.set(updateType, declareStatus);
                if ("paid".equals(declareStatus)) {
                    operation = DeclareOperationEnum.PAY;
                    declare.set("paytype", "1");
                    declare.set("paydate", new Date());
                } else if ("unpaid".equals(declareStatus)) {
                    declare.set("modifytime", new Date());
                    declare.set("modifier", RequestContext.get().getUserId());
                    declare.set("paytype", "");
                    declare.set("paydate", null);
                    declare.set("payer", 0L);
                } else if ("nopay".equals(declareStatus)) {
                    declare.set("modifytime", new Date());
                    declare.set("modifier", RequestContext.get().getUserId());
                    declare.set("paytype", "");
                    declare.set("paydate", null);
                    declare.set("payer", null);
                }

            }
            newData = declare;
            // Saved before the pay service call and the record update, all within the same
            // transaction.
            SaveServiceHelper.save(new DynamicObject[]{declare});
            // manualPay is called only for a change to "paid", and only after the main record is
            // saved. Its failure is logged and swallowed like manualDeclare.
            if ("paystatus".equals(updateType) && "paid".equals(declareStatus)) {
                //调用缴纳单接口
                try {
                    DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "manualPay", new Object[]{Collections.singletonList(declare.getLong("id"))});
                } catch (Exception e) {
                    logger.error(String.format("调用缴纳单接口异常  %s %s", ExceptionUtils.getExceptionStackTraceMessage(e), sbbid));
                }
            }
            boolean statusChanged = false;
            if (recordObj != null) {
                if (!StringUtils.equals(executeStatus, recordObj.getString("executestatus"))) {
                    recordObj.set("modifytime", new Date());
                    recordObj.set("executestatus", executeStatus);
                    statusChanged = true;
                }
                if (statusChanged || alwaysLog) {
                    uploadLog(failedLog, recordObj);
                }
                SaveServiceHelper.save(new DynamicObject[]{recordObj});
            }

        } catch (Exception e) {
            tx.markRollback();
            logger.error(String.format("更新申报或扣款状态失败 %s %s", ExceptionUtils.getExceptionStackTraceMessage(e), sbbid));
            throw new KDBizException(e.getMessage());
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
        // Runs after the transaction is closed and only when no exception was thrown. The order is
        // model sync, then the change event with the chosen operation, then the event comparing
        // the old and new data.
        DeclarationMainFormBusniess.syncModel2DataToModel3(Long.valueOf(sbbid));
        DeclarationMainFormBusniess.fireModel2DeclareMainChangeEvent(newData, operation);
        DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(oldData, newData);
    }

    /**
     * Acts only while the stored executestatus is "1". The log is uploaded whether or not the new
     * status differs; for any other stored status nothing is saved and the log is dropped.
     */
    public static void updateStatus(Long id, String executeStatus, StringBuilder failedLog) {
        DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(id, "tsate_declare_record");
        if (StringUtils.equals(recordObj.getString("executestatus"), "1")) {
            uploadLog(failedLog, recordObj);
            recordObj.set("modifytime", new Date());
            recordObj.set("executestatus", executeStatus);
            SaveServiceHelper.save(new DynamicObject[]{recordObj});
        }
    }

    /**
     * Same "1" guard as updateStatus. The tax period start and end and the tax type are written
     * only while the record is in that state.
     */
    public static void updateTaxPeriod(Long id, String taxType, Date skssqq, Date skssqz) {
        DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(id, "tsate_declare_record");
        if (StringUtils.equals(recordObj.getString("executestatus"), "1")) {
            recordObj.set("skssqq", skssqq);
            recordObj.set("skssqz", skssqz);
            recordObj.set("type", taxType);
            SaveServiceHelper.save(new DynamicObject[]{recordObj});
        }
    }

    /**
     * Sets deallog on the given object but does not save it; every caller saves afterwards.
     * Nothing changes when billno is blank. An empty log clears deallog. Otherwise the text goes
     * to "/taxc/tsate/msg/<billno>.txt" (billno "SB001" gives "/taxc/tsate/msg/SB001.txt", file
     * name "SB001.txt") and deallog becomes "FILE:" plus the returned url.
     */
    private static void uploadLog(StringBuilder log, DynamicObject dynamicObject) {
        // A null log becomes empty text so the stream can always be built; the emptiness check
        // below then decides whether anything is uploaded.
        String logText = log == null ? "" : log.toString();
        try (InputStream is = new ByteArrayInputStream(logText.getBytes(StandardCharsets.UTF_8))) {
            String billNo = dynamicObject.getString("billno");
            if (StringUtils.isNotBlank(billNo)) {
                if (log == null || !kd.bos.util.StringUtils.isNotEmpty(log.toString())) {
                    logger.info("日志信息为空不记录");
                    dynamicObject.set("deallog", "");
                    return;
                }
                // Also hands the log to TsateDeclareRecordBusiness before the file upload, so both
                // happen only for a non-empty log.
                TsateDeclareRecordBusiness.setLogDetail(dynamicObject, log);
                String storePath = "/taxc/tsate/msg/" + dynamicObject.getString("billno");
                String url = FileUploadUtils.upload(storePath + ".txt", dynamicObject.getString("billno") + ".txt", is);
                dynamicObject.set("deallog", "FILE:" + url);
            }
        } catch (IOException e) {
            // The error is logged and not rethrown, so the caller still saves the record with
            // deallog unchanged.
            logger.error("DirectDeclareLogUtils uploadLog", e.getMessage());
        }
    }

    /**
     * Unlike updateStatus, there is no status check: the log is uploaded, modifytime refreshed and
     * the record saved every time.
     */
    public static void uploadLogById(StringBuilder log, Long recordId) {
        DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(recordId, "tsate_declare_record");
        uploadLog(log, recordObj);
        recordObj.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{recordObj});
    }

    /**
     * Serializes the map to JSON and uploads it as "/taxc/tsate/data/<billno>.txt", storing the
     * bare url in piclog without the "FILE:" prefix that deallog uses. The record is still saved
     * when billno is blank or the upload throws IOException.
     */
    public static void dealPicxx(Map<String, Object> info, Long recordId) {
        DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(recordId, "tsate_declare_record");
        if (recordObj != null) {
            try (InputStream is = new ByteArrayInputStream(JsonUtil.toJson(info).getBytes(StandardCharsets.UTF_8))) {
                String billNo = recordObj.getString("billno");
                if (StringUtils.isNotBlank(billNo)) {
                    String storePath = "/taxc/tsate/data/" + recordObj.getString("billno");
                    String url = FileUploadUtils.upload(storePath + ".txt", recordObj.getString("billno") + ".txt", is);
                    recordObj.set("piclog", url);
                }
            } catch (IOException e) {
                logger.error("DirectDeclareLogUtils dealPicxx", e.getMessage());
            }
            SaveServiceHelper.save(new DynamicObject[]{recordObj});
        }
    }

    /**
     * An empty id does nothing. Otherwise the new text is appended to detaillog_tag after a line
     * separator: stored "A" plus log "B" gives "A", a separator, then "B". A blank stored value is
     * replaced by the log text.
     */
    public static void dealDetailLog(StringBuilder log, Long id) {
        if (EmptyCheckUtils.isNotEmpty(id)) {
            DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(id, "tsate_declare_record");
            if (StringUtils.isNotBlank(recordObj.getString("detaillog_tag"))) {
                StringBuilder recordLog = new StringBuilder(recordObj.getString("detaillog_tag")).append(SEPARATOR);
                recordLog.append(log);
                recordObj.set("detaillog_tag", recordLog.toString());
            } else {
                recordObj.set("detaillog_tag", log.toString());
            }
            SaveServiceHelper.save(new DynamicObject[]{recordObj});
        }
    }
}
