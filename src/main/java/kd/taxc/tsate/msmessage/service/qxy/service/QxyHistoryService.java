/*
 * Runs a two-step download of already-declared tax data through QxyApi and stores the result
 * against a declare record. startHistoryTask resolves the area code, starts a remote task and
 * saves its task id under the record id with request type "8". refresh later looks up that
 * processing task id and hands it to downloadHistoryDdata. That method polls the task: it returns
 * quietly while the task reports status 1, marks the record failed on any other error, and on
 * success converts the data to a report message, merges it with taxpayer info and saves it through
 * the bdtaxr saveData service.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.historydeclaration.HistoryDeclarationHandlerFactory;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.helper.CommonUtils;
import kd.taxc.tsate.common.util.CommonInfoUtil;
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
import kd.taxc.tsate.msmessage.service.qxy.bean.QxyConfig;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepHistoryData;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyCfgHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

public class QxyHistoryService {

    private static final Log logger = LogFactory.getLog(QxyHistoryService.class);

    /**
     * The taxpayer id and period sent to the provider come from vo params, not from
     * vo.getNsrsbh(); the result is returned to the caller whether or not the start succeeded.
     */
    public static TaxResult<RepHistoryData> startHistoryTask(SBMessageBaseVo vo) {
        Long recordId = vo.getId();
        Map<String, Object> params = vo.getParams();
        QxyConfig config = QxyCfgHelper.getConfig();
        String appKey = config.getAppKey();
        DynamicObject areaInfo = CommonInfoUtil.getAreaInfoByNsrsbh(vo.getNsrsbh());
        // If no area row matches, sbdq keeps its previous value and only an error is logged, so
        // the area code below is derived from that older value.
        if (areaInfo != null) {
            vo.setSbdq(areaInfo.getString("xzqh"));
        } else {
            logger.error("QxyHistoryService.startHistoryTask getAreaInfo fail nsrsbh=" + vo.getNsrsbh());
        }
        String areaCode = TsateCompanyInfoBusiness.getQxyAreaCode(vo.getSbdq());
        String nsrsbh = (String) params.get("nsrsbh");
        String cjyfq = (String) params.get("skssqq");
        String cjyfz = (String) params.get("skssqz");
        // Both period bounds are parsed and re-formatted as yyyyMM, so the provider receives only
        // year and month and the day is dropped.
        Date dateStart = DateUtils.stringToDate(cjyfq);
        Date dateEnd = DateUtils.stringToDate(cjyfz);
        cjyfq = DateUtils.format(dateStart, "yyyyMM");
        cjyfz = DateUtils.format(dateEnd, "yyyyMM");
        // A missing or empty updateCache param becomes "1".
        String updateCache = StringUtils.isEmpty((String) params.get("updateCache")) ? "1" : (String) params.get("updateCache");
        TaxResult<RepHistoryData> result = QxyApi.startHistoryTask(appKey, nsrsbh, areaCode, cjyfq, cjyfz, updateCache);
        if (result.isSuccess()) {
            String taskId = result.getData().getTaskId();
            //保存taskid
            TsateRequestInfoBusiness.saveRequestId(taskId, recordId + "", null, "8");
            logger.info("企享云已申报数据下载任务发起成功");
        }else {
            StringBuilder failedLog = new StringBuilder();
            failedLog.append(result.getMessage());
            // A failed start marks the record FAIL with the provider's message and saves no task
            // id, so a later refresh also finds nothing.
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
            logger.info("企享云已申报数据下载任务发起失败");
        }
        return result;
    }

    /**
     * Must run after a successful startHistoryTask has stored a task id that is still in
     * PROCESSING state; otherwise the record is marked failed with a message asking for a check.
     */
    public static void refresh(SBMessageBaseVo vo) {
        StringBuilder failedLog = new StringBuilder();
        String recordId = vo.getId() + "";
        String type = "8";
        String requestStatus = ExecuteStatusEnum.PROCESSING.getCode();
        String taskId = TsateRequestInfoBusiness.queryOneRequestId(recordId, type, requestStatus);
        if (taskId != null) {
            downloadHistoryDdata(taskId, vo);
        } else {
            failedLog.append(ResManager.loadKDString("不存在执行中的任务记录，请联系开发人员检查"
                    , "QxyHistoryService_0", "taxc-tsate-mservice"));
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
        }
    }

    /**
     * Status changes are written to the record only through DirectDeclareLogUtils.updateStatus;
     * returning without a call leaves the record as it was.
     */
    public static void downloadHistoryDdata(String taskId, SBMessageBaseVo vo) {
        String nsrsbh = vo.getNsrsbh();
        TaxResult<RepHistoryData> result = QxyApi.getHistoryData(taskId, nsrsbh, vo.getType(),
                (String) vo.getParams().get("skssqq"), (String) vo.getParams().get("skssqz")
        );
        if (!result.isSuccess()) {
            RepHistoryData data = result.getData();
            // Status 1 is logged as a task still in progress, so the method returns without
            // changing the record and a later refresh can poll again.
            if (data != null && data.getStatus() == 1) {
                logger.info("企享云任务进行中："+data);
                return;
            }
            logger.info("已申报数据下载失败");
            StringBuilder failedLog = new StringBuilder();
            failedLog.append(ResManager.loadKDString("已申报数据下载失败"
                    , "QxyHistoryService_1", "taxc-tsate-mservice"));
            failedLog.append(":").append(result.getMessage());
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
            // The raw provider data is logged in its own try block, so a logging error cannot undo
            // the FAIL status already written.
            try {
                if (result.getData()!=null&&result.getData().getRepData()!=null) {
                    StringBuilder reqInfo = new StringBuilder(ResManager.loadKDString("企享云返回数据："
                            , "QxyHistoryService_2", "taxc-tsate-mservice"));
                    reqInfo.append("historydata").append(JSON.toJSONString(result.getData().getRepData()));
                    DirectDeclareLogUtils.dealDetailLog(reqInfo, vo.getId());
                }
            }catch (Exception e){
                logger.error("保存企享云返回数据失败");
                logger.error(ExceptionUtil.toString(e));
            }
        }
        else {
            logger.info("已申报数据下载成功，开始保存数据");
            try{
                JSONObject historyDataJsonObject = new JSONObject();
                // getBw expects the provider data under the "historydata" key and returns message
                // text that is parsed as XML just below.
                historyDataJsonObject.put("historydata", result.getData().getRepData());
                String historyData = getBw(historyDataJsonObject, vo.getType(), vo.getNsrsbh());
                TsateDeclareRecordBusiness.appendDetailLog(vo.getId(), historyData);
                Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(historyData);
                // A missing Root element leaves sbbDataMap null, and the exception that follows is
                // caught by the outer handler, which marks the record failed.
                Map<String, Object> sbbDataMap = (Map<String, Object>) sbbDataRootMap.get("Root");

                Map<String, Object> paramMap = new HashMap<>();
                Map<String, Object> extendParam = new HashMap<>();
                // bqybtse is moved out of the form data into extendParams; an empty value is
                // stored as "0.00".
                if (sbbDataMap.containsKey("bqybtse")) {
                    String bqybtseStr = (String) sbbDataMap.get("bqybtse");
                    if (EmptyCheckUtils.isEmpty(bqybtseStr)) {
                        bqybtseStr = "0.00";
                    }
                    extendParam.put("bqybtse", bqybtseStr);
                    sbbDataMap.remove("bqybtse");
                }
                // The declaration date is passed on only when the provider returned a non-empty
                // one.
                if(StringUtils.isNotEmpty(result.getData().getSbrq())){
                    extendParam.put("sbrq",result.getData().getSbrq());
                }
                paramMap.put("extendParams", extendParam);
                // Nested maps are flattened into single-level keys joined with "#".
                Map<String, Object> objectMap = HistoryDataUtils.embeded2Plate(sbbDataMap, "#");

                // The three filters select stored tcvat_nsrxx rows for the same period, type and
                // org; a non-numeric org makes Long.parseLong throw, which the outer catch turns
                // into FAIL.
                QFilter dateFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(DateUtils.format(vo.getSkssqq()))).and(new QFilter("skssqz", "=", DateUtils.stringToDate(DateUtils.format(vo.getSkssqz()))));
                QFilter typeFilter = new QFilter("type", "=", vo.getType());
                QFilter orgFilter = new QFilter("org", "=", Long.parseLong(vo.getOrg()));
                Map<String, String> nsrxxMap = TemplateUtils.dataToMap("tcvat_nsrxx", "#", new QFilter[]{dateFilter, typeFilter, orgFilter});
                // When no taxpayer-info row exists, a new one is built with an id from
                // DB.genLongId so the save still has this section.
                if (nsrxxMap == null || nsrxxMap.size() == 0) {
                    nsrxxMap = CommonUtils.createYbnsr(String.valueOf(DB.genLongId("tcvat_nsrxx")), vo.getType(), vo.getOrg(), DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"), DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"), true, new HashMap<>(), null);
                }
                // putAll lets taxpayer-info entries override flattened report entries with the
                // same key.
                objectMap.putAll(nsrxxMap);
                TemplateUtils.dealData("#", objectMap);
                paramMap.put("orgId", vo.getOrg());
                paramMap.put("nsrsbh", vo.getNsrsbh());
                paramMap.put("templateType", vo.getType());
                paramMap.put("skssqq", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
                paramMap.put("skssqz", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));

                Map<String, String> businessMap = new HashMap<>(8);
                // businessMap carries a declaredatatype of "1" to the save service.
                businessMap.put("declaredatatype", "1");
                paramMap.put("businessMap", businessMap);
                // Logging the request is guarded separately so a serialization error does not stop
                // the save.
                try{
                    StringBuilder reqInfo = new StringBuilder("request params：");
                    reqInfo.append("param").append(SerializationUtils.toJsonString(paramMap)).append(";");
                    reqInfo.append("object").append(JSON.toJSONString(objectMap));
                    reqInfo.append("historydata").append(JSON.toJSONString(result.getData().getRepData()));
                    DirectDeclareLogUtils.dealDetailLog(reqInfo, vo.getId());
                }catch (Exception e){
                    logger.error("保存服务请求参数失败");
                    logger.error(ExceptionUtil.toString(e));
                }
                // The attachment entry is removed only after the request was logged, so the log
                // still contains it but saveData never receives it.
                objectMap.remove("tcvat_nsrxx#1#attachment");
                String response = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                        "TaxBureauDeclareService", "saveData",
                        new Object[]{SerializationUtils.toJsonString(paramMap),
                                objectMap});
                // An empty response sets no status at all; the record keeps its current state and
                // only the end message is logged.
                if (EmptyCheckUtils.isNotEmpty(response)) {
                    StringBuilder failedLog = new StringBuilder();
                    RequestResult reqResult = SerializationUtils.fromJsonString(response, RequestResult.class);
                    if (reqResult.getSuccess()) {
                        DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.SUCCESS.getCode(), failedLog);
                        // Post handlers for this declare type run only after the SUCCESS status is
                        // written, and they receive the same paramMap and objectMap that were
                        // saved.
                        HistoryDeclarationHandlerFactory.get(vo.getType()).forEach(handler -> handler.post(paramMap, objectMap));
                    }else {
                        failedLog.append(ResManager.loadKDString("已申报数据保存失败"
                                , "QxyHistoryService_3", "taxc-tsate-mservice"));
                        DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
                    }
                }
                logger.info("已申报数据保存结束");
            }catch (Exception e){
                logger.error(ExceptionUtil.toString(e));
                StringBuilder failedLog = new StringBuilder();
                failedLog.append(ResManager.loadKDString("保存已申报数据异常"
                        , "QxyHistoryService_4", "taxc-tsate-mservice"));
                DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
            }
        }
    }

    /**
     * Wraps the provider data in a MessageSend of type LSXZ, using declareType as both business
     * type and taxpayer type, with the QXY supplier, and lets MessageService turn it into the
     * message text.
     */
    private static String getBw(JSONObject qxyHistoryData, String declareType, String nsrsbh) throws MessageException {
        MessageSend send = new MessageSend();
        send.setMsgtype(ExecuteTypeEnums.LSXZ.getKey());
        send.setBusinesstype(declareType);
        send.setNsrType(declareType);
        send.setSupplier(SupplierEnum.QXY.getName());
        return MessageService.collectionHistoryData(send, qxyHistoryData, nsrsbh);
    }
}
