/*
 * Downloads opening data for a declare record from the QXY supplier and saves it through the
 * bdtaxr saveData service. startQcTask submits a remote task and stores its task id as a request
 * of type "6" keyed by the record id. refresh later finds that id among processing requests, polls
 * it through syncQcTaskStatus, and only on SUCCESS runs downloadQcDdata. downloadQcDdata converts
 * the fetched data to message XML via getBw, merges taxpayer info into it, calls the save service
 * and writes success or failure to the record through DirectDeclareLogUtils. startQcTask must
 * therefore have succeeded for a record before refresh can do anything but mark it failed.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.historydeclaration.HistoryDeclarationHandlerFactory;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.helper.CommonUtils;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.HistoryDataUtils;
import kd.taxc.tsate.common.util.template.TemplateUtils;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.service.MessageService;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepQcData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPzlDmEnum;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

/**
 * @Description: 期初数据下载
 */
public class QxyQcService {

    private static final Log logger = LogFactory.getLog(QxyQcService.class);


    /**
     * Submits the remote download task for the record's company and period and returns the API
     * result unchanged; on failure the record is marked failed with the API message.
     */
    public static TaxResult<RepTaskData> startQcTask(SBMessageBaseVo vo) {
        Long recordId = vo.getId();
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(vo.getType());
        Date skssqq = vo.getSkssqq();
        Date skssqz = vo.getSkssqz();
        // The declare period is one month after the period end, so a period ending in March is
        // sent as April; downloadQcDdata derives it the same way, so both calls name the same
        // period.
        Date sbqj = DateUtils.addMonth(skssqz, 1);
        // 需要获取对应的凭证种类代码 申报数据属性
        TaxPeriodType periodType = DateUtils.getTaxLimit3(skssqq, skssqz);
        // 根据申报类型和弹性申报周期计算凭证种类代码
        QxyPzlDmEnum zldm = QxyPzlDmEnum.getByTaxLimitAndTaxTypeCode(declareType.getCode(), periodType.getCode());
        // No matching enum entry for this type and period combination leaves the voucher code
        // null, and null is still sent.
        String yzpzzlDm = zldm == null ? null : zldm.getQxyCode();
        String zspmDm = null;
        String zlbsxlDm = null;
        String templateCode = null;
        // FR0001 and FR0002 share one data code and differ only in template code, FR0003 sends no
        // template, and any other type leaves both null; zspmDm is null in every case.
        if (DeclareTypeEnum.FR0001 == declareType) {
            zlbsxlDm = "ZL1001001";
            templateCode = "1";
        } else if (DeclareTypeEnum.FR0002 == declareType) {
            zlbsxlDm = "ZL1001001";
            templateCode = "2";
        } else if (DeclareTypeEnum.FR0003 == declareType) {
            zlbsxlDm = "ZL1001003";
        }
        // 发起任务
        TaxResult<RepTaskData> result = QxyApi.startQcTask(qyId, yzpzzlDm, zspmDm, zlbsxlDm, templateCode,
                sbqj, skssqq, skssqz);
        if (result.isSuccess()) {
            String taskId = result.getData().getTaskId();
            // 保存任务id，用于后续查询任务状态
            TsateRequestInfoBusiness.saveRequestId(taskId, recordId + "", null, "6");
            logger.info("企享云期初数据下载任务发起成功");
        }else {
            StringBuilder failedLog = new StringBuilder();
            failedLog.append(result.getMessage());
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
            logger.info("企享云期初数据下载任务发起失败");
        }
        return result;
    }

    /**
     * Polls the pending task and downloads the data once it has succeeded; without a processing
     * request of type "6" the record is marked failed.
     */
    public static void refresh(SBMessageBaseVo vo) {
        StringBuilder failedLog = new StringBuilder();
        String recordId = vo.getId() + "";
        String type = "6";
        String requestStatus = ExecuteStatusEnum.PROCESSING.getCode();
        // 查询最新一条执行记录的任务id
        String taskId = TsateRequestInfoBusiness.queryOneRequestId(recordId, type, requestStatus);
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        // 同步任务状态
        if (taskId != null) {
            // FAILD is already written to the record inside syncQcTaskStatus, and null leaves the
            // task for a later refresh, so only SUCCESS needs handling here.
            QxyBusinessStatusEnum taskStatus = syncQcTaskStatus(vo.getId(), qyId, taskId);
            if (QxyBusinessStatusEnum.SUCCESS == taskStatus) {
                downloadQcDdata(vo);
            }
        } else {
            failedLog.append(ResManager.loadKDString("不存在执行中的任务记录，请联系开发人员检查", "QxyQcService_0", "taxc-tsate-mservice", new Object[0]));
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
        }
    }


    /**
     * Returns SUCCESS, FAILD or null; null covers a missing company id (record marked failed), an
     * unsuccessful status call, and any task status other than the two handled.
     */
    private static QxyBusinessStatusEnum syncQcTaskStatus(Long recordId, String qyId, String taskId) {
        StringBuilder failedLog = new StringBuilder();
        if (taskId != null) {
            if (qyId == null) {
                failedLog.append(ResManager.loadKDString("企业id为空，请确认企业信息是否已正确同步到企享云", "QxyQcService_1", "taxc-tsate-mservice", new Object[0]));
                DirectDeclareLogUtils.updateStatus(recordId, ExecuteStatusEnum.FAIL.getCode(), failedLog);
                return null;
            }
            TaxResult<RepTaskData> result = QxyApi.getTaskStatus(qyId, taskId);
            RepTaskData taskRep = result.getData();
            // An unsuccessful status call writes nothing to the record and falls through to null.
            if (result.isSuccess()) {
                QxyBusinessStatusEnum status = result.getData().getTaskStatus();
                if (QxyBusinessStatusEnum.FAILD == status) {
                    failedLog.append(taskRep.getMessage());
                    DirectDeclareLogUtils.updateStatus(recordId, ExecuteStatusEnum.FAIL.getCode(), failedLog);
                    return QxyBusinessStatusEnum.FAILD;
                } else if (QxyBusinessStatusEnum.SUCCESS == status) {
                    return QxyBusinessStatusEnum.SUCCESS;
                }
            }
        } else {
            failedLog.append(ResManager.loadKDString("不存在执行中的任务记录，请联系开发人员检查", "QxyQcService_0", "taxc-tsate-mservice", new Object[0]));
            DirectDeclareLogUtils.updateStatus(recordId, ExecuteStatusEnum.FAIL.getCode(), failedLog);
        }
        return null;
    }

    /**
     * Fetches the finished task's data, converts and saves it, and records the outcome; every
     * failure path ends in a FAIL status rather than an exception to the caller.
     */
    public static void downloadQcDdata(SBMessageBaseVo vo) {
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        String declareType = vo.getType();
        // 需要获取对应的凭证种类代码 申报数据属性
        TaxPeriodType periodType = getTaxPeriod(vo);
        QxyPzlDmEnum zldm = QxyPzlDmEnum.getByTaxLimitAndTaxTypeCode(declareType, periodType.getCode());
        String yzpzzlDm = zldm == null ? null : zldm.getQxyCode();
        Date skssqz = vo.getSkssqz();
        Date sbqj = DateUtils.addMonth(skssqz, 1);
        TaxResult<RepQcData> result = QxyApi.getQcData(qyId, yzpzzlDm, sbqj);
        if (!result.isSuccess()) {
            logger.info("期初数据下载失败");
            StringBuilder failedLog = new StringBuilder();
            // The loaded text holds a %1$s slot that receives the API message.
            String notify = ResManager.loadKDString("期初数据下载失败：%1$s", "QxyQcService_2", "taxc-tsate-mservice", new Object[0]);
            String notifyMsg = String.format(notify, result.getMessage());
            failedLog.append(notifyMsg);
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
        } else {
            logger.info("期初数据下载成功，开始保存数据");
            try {
                JSONObject qcData = new JSONObject();
                // The raw data is wrapped under the key "qcdata" before getBw converts it to
                // message XML.
                qcData.put("qcdata", result.getData().getQcData());

                // The converted XML goes to the detail log first, so it is kept even if a later
                // step fails.
                String historyData = getBw(qcData, vo.getType(), vo.getNsrsbh());
                TsateDeclareRecordBusiness.appendDetailLog(vo.getId(), historyData);

                Map<String, Object>sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(historyData);
                // A missing Root element leaves sbbDataMap null; the resulting exception is caught
                // below and the record is marked failed.
                Map<String, Object> sbbDataMap = (Map<String, Object>) sbbDataRootMap.get("Root");
                Map<String, Object> paramMap = new HashMap<>();
                // bqybtse is moved out of the data into extendParams, with a blank value sent as
                // "0.00", and removed so it is not converted into objectMap.
                if (sbbDataMap.containsKey("bqybtse")) {
                    String bqybtseStr = (String) sbbDataMap.get("bqybtse");
                    if (EmptyCheckUtils.isEmpty(bqybtseStr)) {
                        bqybtseStr="0.00";
                    }
                    Map<String, Object>  extendParam= new HashMap<>();
                    extendParam.put("bqybtse",bqybtseStr);
                    paramMap.put("extendParams", extendParam);
                    sbbDataMap.remove("bqybtse");
                }

                // The data is converted with "#" as separator, the same separator used for the
                // tcvat_nsrxx keys and for dealData below.
                Map<String, Object> objectMap = HistoryDataUtils.embeded2Plate(sbbDataMap, "#");

                // Existing tcvat_nsrxx rows are selected by exactly this period start, period end,
                // declare type and org.
                QFilter dateFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(DateUtils.format(vo.getSkssqq())))
						.and(new QFilter("skssqz", "=", DateUtils.stringToDate(DateUtils.format(vo.getSkssqz()))));
                QFilter typeFilter = new QFilter("type", "=", vo.getType());
                // A non-numeric org throws NumberFormatException, which the outer catch turns into
                // a FAIL status.
                QFilter orgFilter = new QFilter("org", "=", Long.parseLong(vo.getOrg()));
                Map<String, String> nsrxxMap = TemplateUtils.dataToMap("tcvat_nsrxx", "#", new QFilter[] { dateFilter, typeFilter, orgFilter });
                // 没有就 现场生成一个 nsrxx
                if (nsrxxMap == null || nsrxxMap.size() == 0) {
                    // With no stored taxpayer row, one is built on the spot under a new id from
                    // DB.genLongId.
                    nsrxxMap = CommonUtils.createYbnsr(String.valueOf(DB.genLongId("tcvat_nsrxx")), vo.getType(), vo.getOrg(),
                            DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"), DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"), true, new HashMap<>(), null);
                }
                // Taxpayer entries overwrite downloaded entries that have the same key.
                objectMap.putAll(nsrxxMap);
                TemplateUtils.dealData("#", objectMap);
                // 制造入参
                paramMap.put("orgId", vo.getOrg());
                paramMap.put("templateType", vo.getType());
                paramMap.put("skssqq", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
                paramMap.put("skssqz", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
                Map<String, String> businessMap = new HashMap<>(8);
                businessMap.put("declaredatatype", "0");
                paramMap.put("businessMap", businessMap);
                // Logging the request has its own try so a serialization failure does not stop the
                // save.
                try {
                    StringBuilder reqInfo = new StringBuilder("request params：");
                    reqInfo.append("param").append(SerializationUtils.toJsonString(paramMap)).append(";");
                    reqInfo.append("object").append(JSON.toJSONString(objectMap));
                    DirectDeclareLogUtils.dealDetailLog(reqInfo, vo.getId());
                } catch (Exception e) {
                    logger.error("保存服务请求参数失败");
                    logger.error(ExceptionUtil.toString(e));
                }
                // The attachment entry is removed after logging and before the call, so it appears
                // in the log but is not sent.
                objectMap.remove("tcvat_nsrxx#1#attachment");
                String response = (String) DispatchServiceHelper.invokeBizService("taxc",
                        "bdtaxr", "TaxBureauDeclareService", "saveData",
                        new Object[] { SerializationUtils.toJsonString(paramMap), objectMap });
                // An empty response changes no status here; only the closing log line runs.
                if (EmptyCheckUtils.isNotEmpty(response)) {
                    StringBuilder failedLog  = new StringBuilder();
                    RequestResult reqResult = SerializationUtils.fromJsonString(response, RequestResult.class);
                    if (reqResult.getSuccess()) {
                        DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.SUCCESS.getCode(), failedLog);
                        // Every history handler registered for this declare type is given the same
                        // parameters and data after a successful save.
                        HistoryDeclarationHandlerFactory.get(vo.getType())
                                .forEach(handler -> handler.post(paramMap, objectMap));
                    } else {
                        failedLog.append(ResManager.loadKDString("期初数据保存失败", "QxyQcService_3", "taxc-tsate-mservice", new Object[0]));
                        DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
                    }

                }
                logger.info("期初数据保存结束");
            } catch (Exception e) {
                logger.error(ExceptionUtil.toString(e));
                StringBuilder failedLog  = new StringBuilder();
                failedLog.append(ResManager.loadKDString("保存期初数据异常", "QxyQcService_4", "taxc-tsate-mservice", new Object[0]));
                DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
            }

        }
    }

    /**
     * Builds a QCXZ message for supplier QXY with both business type and taxpayer type set to the
     * declare type and lets MessageService turn the wrapped data into history XML.
     */
    private static  String  getBw(JSONObject qxyQcData, String declareType, String nsrsbh) throws MessageException {
        MessageSend send = new MessageSend();
        send.setMsgtype(ExecuteTypeEnums.QCXZ.getKey());
        send.setBusinesstype(declareType);
        send.setNsrType(declareType);
        send.setSupplier(SupplierEnum.QXY.getName());
        return MessageService.collectionHistoryData(send, qxyQcData, nsrsbh);

    }
    /**
     * Same period-type rule startQcTask applies inline, based on the record's period start and
     * end.
     */
    private static TaxPeriodType getTaxPeriod(SBMessageBaseVo vo) {
        Date skssqq = vo.getSkssqq();
        Date skssqz = vo.getSkssqz();
        return DateUtils.getTaxLimit3(skssqq, skssqz);
    }
}
