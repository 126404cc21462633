/*
 * Polls a remote declaration-query task for one record and either stores its declaration rows or
 * marks the record failed. handle calls doDataQuery, which finds the pending request record to get
 * the task id and resolves the company id from the taxpayer number. It then asks QxyApi for the
 * task result and packs the outcome into an ApiResult. Parsed rows are built onto a new group
 * instance and passed to savaData and dealUrlAndSave, both empty in this class. A thrown failure,
 * or one reported with error code TSATEBIZERROR, goes to updateRecordStatusFail, which sets the
 * monitor log and the request record to FAIL in one transaction.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.qxy;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.sbsxxz.AbstractBaseDataHandler;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.QxySbsxxzRespVo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * 企享云 - 申报事项信息查询处理器
 * 查询每个企业的申报事项信息，根据任务执行状态判断结果
 */
public class AbstractQxyBaseDataHandler extends AbstractBaseDataHandler<QxySbsxxzRespVo> {
    /**
     * Expected value of the upstream code field. It is also set as the ApiResult error code when
     * the task has finished, and declareQxyDataInfo passes it on as the success marker.
     */
    private static final String SUCCESS_CODE = "SUCCESS";

    /**
     * Keys into the upstream JSON: code holds the status string, and data holds the business
     * payload with businessStatus.
     */
    private static final String CODE_NUMBER = "code";
    private static final String DATA_NUMBER = "data";
    private static Log logger = LogFactory.getLog(AbstractQxyBaseDataHandler.class);

    @Override
    public void handle(String taskType,SBMessageBaseVo sbsxxzVo) {
        ApiResult result = null;
        try{
            // doDataQuery catches its own exceptions and returns a failure result instead, so
            // result is set here unless the params lookup before its try throws.
            result = doDataQuery(taskType,sbsxxzVo);
            // 申报记录
            DynamicObject groupInstance = newGroupInstance(sbsxxzVo);
            //处理申报数据
            Long taxOrgId = Long.valueOf(sbsxxzVo.getOrg());
            //申报明细
            List<QxySbsxxzRespVo> qxySbsxxzRespVos = declareQxyDataInfo(result);
            // Rows are built and saved only when declareDataInfo returns a list. A null list
            // writes nothing, and the finally block alone decides whether the record is failed.
            if(qxySbsxxzRespVos != null){
                // 处理数据
                buildBodys(groupInstance,qxySbsxxzRespVos,taxOrgId);
                savaData(groupInstance,sbsxxzVo);
                dealUrlAndSave(groupInstance, qxySbsxxzRespVos);
            }
        }catch (Exception e){
            logger.error("[AbstractQxyBaseDataHandler.handle]ERRO", ExceptionUtil.toString(e));
            updateRecordStatusFail(sbsxxzVo, ExceptionUtil.toString(e));
        }finally {
            // Runs after success or exception. Every early failure from doDataQuery keeps the
            // TSATEBIZERROR code, so the record is failed with that message; RUNNING and SUCCESS
            // results leave the status untouched.
            if (result != null && "TSATEBIZERROR".equals(result.getErrorCode())){
                updateRecordStatusFail(sbsxxzVo, result.getMessage());
            }
        }
    }

    @Override
    public ApiResult doDataQuery(String taskType, SBMessageBaseVo vo) {
        // 设置数据来源
        vo.getParams().put(SbsxxzMessageVo.Key.DATASOURCE.getKey(), "1");
        // Starting from a failure result means each early return only sets a message, and handle
        // recognises the TSATEBIZERROR code and fails the record.
        ApiResult apiResult = new ApiResult();
        apiResult.setSuccess(false);
        apiResult.setErrorCode("TSATEBIZERROR");
        apiResult.setData(null);
        try {
            // vo ==> recordId
            String recordId = String.valueOf(vo.getId());
            // 查询申报记录
            DynamicObject requestObject = TsateRequestInfoBusiness.queryOne(recordId, "1", "1");
            if (requestObject == null){
                String msg = String.format(ResManager.loadKDString("%s无执行中的申报信息记录。", "AbstractQxyBaseDataHandler_0", "taxc-tsate-mservice", new Object[0]), recordId);
                apiResult.setMessage(msg);
                return apiResult;
            }
            // taskId
            String requestId = requestObject.getString("requestid");
            if (StringUtils.isEmpty(requestId)) {
                apiResult.setMessage(ResManager.loadKDString("taskId为空。", "AbstractQxyBaseDataHandler_1", "taxc-tsate-mservice", new Object[0]));
                return apiResult;
            }
            // 企享云企业ID
            String nsrsbh = vo.getString(SbsxxzMessageVo.Key.NSRSBH);
            String qyId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
            logger.info("qxy - sbsxxz 查询申报信息任务 qyId={} taskId={}",qyId,requestId);
            // The ids are logged before this check, so empty values still show up in the log.
            if (StringUtils.isEmpty(nsrsbh) || StringUtils.isEmpty(qyId)){
                apiResult.setMessage(ResManager.loadKDString( "纳税人识别号或企业id为空。", "AbstractQxyBaseDataHandler_3", "taxc-tsate-mservice", new Object[0]));
                return apiResult;
            }
            TaxResult<RepTaskData> sbxx = QxyApi.getSbxx(qyId,requestId);
            // If the response holds no data, the dereference throws and the generic exception
            // message is returned.
            if(sbxx == null || !sbxx.isSuccess() || sbxx.getData().getRepData() == null){
                apiResult.setMessage(ResManager.loadKDString( "查询申报信息任务失败。", "AbstractQxyBaseDataHandler_7", "taxc-tsate-mservice", new Object[0]));
                return apiResult;
            }
            // taskResult
            JSONObject sbxxJsonObject = sbxx.getData().getRepData();
            //  判断上游查询结果
            String errorCode = sbxxJsonObject.getString(CODE_NUMBER);
            String message = sbxxJsonObject.getString("message");

            // Any code other than SUCCESS, including a missing one, is a failure that reports the
            // code, e.g. "CODE: null".
            if (!SUCCESS_CODE.equals(errorCode)){
                String msg = String.format(ResManager.loadKDString( "查询申报信息任务失败。 CODE: %s", "AbstractQxyBaseDataHandler_2", "taxc-tsate-mservice", new Object[0]), errorCode);
                apiResult.setMessage(msg);
                return apiResult;
            }
            // 查询返回成功，根据数据的执行状态判断
            if (sbxxJsonObject.containsKey(DATA_NUMBER)){
                JSONObject data = sbxxJsonObject.getJSONObject(DATA_NUMBER);
                // getInteger returns a boxed Integer, so a missing businessStatus unboxes to a
                // NullPointerException and ends in the generic exception message below. Status 2
                // fails, while 0 or 1 mean still running and return success with code RUNNING plus
                // the payload.
                if (2 == data.getInteger("businessStatus")){
                    apiResult.setMessage(ResManager.loadKDString("企享云查询申报信息任务执行失败。", "AbstractQxyBaseDataHandler_4", "taxc-tsate-mservice", new Object[0]));
                    return apiResult;
                }else if (0 == data.getInteger("businessStatus") || 1 == data.getInteger("businessStatus")){
                    apiResult.setSuccess(true);
                    apiResult.setErrorCode("RUNNING");
                    apiResult.setMessage(ResManager.loadKDString("企享云查询申报信息任务执行中。", "AbstractQxyBaseDataHandler_5", "taxc-tsate-mservice", new Object[0]));
                    apiResult.setData(sbxxJsonObject);
                    return apiResult;
                }
            }
            // 数据结果执行成功，返回
            apiResult.setSuccess(true);
            apiResult.setErrorCode(SUCCESS_CODE);
            apiResult.setMessage(message);
            apiResult.setData(sbxxJsonObject);
            return apiResult;
        } catch (Exception e) {
            logger.error("qxy - sbsxxz 查询申报信息任务异常 ", ExceptionUtil.toString(e));
            apiResult.setMessage(ResManager.loadKDString("查询申报信息任务异常。", "AbstractQxyBaseDataHandler_6", "taxc-tsate-mservice", new Object[0]));
            return apiResult;
        }
    }

    /**
     * Logs the result, then lets the base class parse it into QxySbsxxzRespVo rows using this
     * handler's code key, success value and data key.
     */
    public List<QxySbsxxzRespVo> declareQxyDataInfo(ApiResult result) {
        logger.info("qxy - sbsxxz 开始处理申报事项数据 isSuccess={} msg={} data={}",result.getSuccess(), result.getMessage(),result.getData());
        return declareDataInfo(result, CODE_NUMBER, SUCCESS_CODE, DATA_NUMBER,
                QxySbsxxzRespVo.class);
    }

    /**
     * Empty here; handle calls it after buildBodys and before dealUrlAndSave.
     */
    public void savaData(DynamicObject groupInstance, SBMessageBaseVo sbsxxzVo) {
    }

    public void dealUrlAndSave(DynamicObject groupInstance, List<QxySbsxxzRespVo> qxySbsxxzRespVos) {
    }
    /**
     * 更新为失败
     */
    public void updateRecordStatusFail(SBMessageBaseVo sbsxxzVo, String errorMsg){
        // 开启事务
        String recordId = null;
        // TX.required joins or opens a transaction, so both status updates commit or roll back
        // together.
        try (TXHandle handle = TX.required()) {
            try {
                recordId = String.valueOf(sbsxxzVo.getId());
                if (!StringUtils.isEmpty(recordId)) {
                    StringBuilder failedLog = new StringBuilder();
                    // A null or empty message still passes an empty log buffer.
                    if(StringUtils.isNotEmpty(errorMsg)){
                        failedLog.append(errorMsg);
                    }
                    // 更新申报监控记录
                    DirectDeclareLogUtils.updateStatus(Long.valueOf(recordId), ExecuteStatusEnum.FAIL.getCode(), failedLog);
                    // 更新申报信息记录
                    TsateRequestInfoBusiness.updateStatus(recordId, ExecuteStatusEnum.FAIL);
                }
            }catch (Exception e){
                // Rolls back the monitor log update if the request record update fails. The
                // exception is logged and not rethrown, so callers such as handle's finally block
                // continue.
                handle.markRollback();
                logger.error("更新申报监控记录和申报信息记录为失败 异常：error={} recordId={}", ExceptionUtil.toString(e), recordId);
            }
        }
    }
}
