/*
 * Runs a two-phase remote task flow for one declaration record. sendTask starts the task through
 * the getTaskResult hook, stores the returned taskId via saveRequestInfo, and marks the record
 * failed when either step fails. syncData later finds that stored request, and the record only
 * while it is still processing. It polls the task status and, once the task is no longer running,
 * hands the result to doBusiness before updating task status. Subclasses change behaviour by
 * overriding the public hooks, and sendTask must have stored a taskId before syncData can find
 * anything.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class AbstractQxyBaseService implements QxyServiceInterface{
    private static Log logger = LogFactory.getLog(AbstractQxyBaseService.class);


    @Override
    public void syncData(SBMessageBaseVo vo) {
        synTaskResult(vo);
    }

    /**
     * The request row is looked up by the record id as a string, the same form saveRequestInfo
     * stores. The record counts only while its status is PROCESSING, and if either is missing
     * nothing is updated.
     */
    public void synTaskResult(SBMessageBaseVo vo) {
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);

        Long recordId = vo.getId();
        DynamicObject requestObj = TsateRequestInfoBusiness.queryOne(recordId + "", null, "1");//查询单据对应的任务记录,用于请求下载数据的接口
        DynamicObject recordObj = TsateDeclareRecordBusiness.getRecordByIdAndStatus(recordId, ExecuteStatusEnum.PROCESSING);
        if (requestObj != null && recordObj != null) {
            String taskId = requestObj.getString("requestid");
            logger.info("qyx-调用查询任务状态开始 qyid={} taskdId={}", qyId, taskId);
            TaxResult<RepTaskData> taskResult = queryResult(qyId, taskId);
            // A failed status query or a still-running task returns early without changing the
            // record or request rows.
            if (!taskResult.isSuccess()) {
                logger.info("查询接口调用失败 qyId={}，taskId={} msg={}", qyId, taskId, taskResult.getMessage());
                return;
            }

            if (QxyRepHelper.isRunningTask(taskResult)) {
                return;
            }

            // requestId is the local request row's id, not the remote taskId used for polling.
            long requestId = requestObj.getLong("id");

            try {
                logger.info("qxy-开始进行业务处理数据");
                doBusiness(qyId, taskResult,vo);
            } catch (Exception e) {
                logger.error("保存数据时出现异常：" + ExceptionUtil.toString(e));
                if (getExIsUpdateFlag()) {
                    QxyRepHelper.updateSingleTaskFailStatus(taskResult, recordId, requestId, getFailMsg(e.getMessage()));
                }
                return;
            }
            //更新任务详细状态
            QxyRepHelper.updateSingleTaskStatus(taskResult, recordId, requestId);

        } else {
            logger.info("未找到对应的taskId或recordId，任务执行结束 rocordId={}", recordId);
        }
    }

    /**
     * The default passes the status result through unchanged, so dealBusinessData receives the
     * same object that doBusiness checked.
     */
    public TaxResult<RepTaskData> getBusinessData(String qyId, SBMessageBaseVo vo, TaxResult<RepTaskData> taskResult){
        return taskResult;
    }

    @Override
    public TaxResult sendTask(SBMessageBaseVo vo) {
        //返回数据
        TaxResult<RepTaskData> result  = new TaxResult<>(false, null, ResManager.loadKDString("调用接口异常,详情", "AbstractQxyBaseService_0", "taxc-tsate-mservice", new Object[0]), null);
        // The prefix is completed with the failing result's message in the finally block.
        StringBuilder failedlog = new StringBuilder(ResManager.loadKDString("调用接口异常,详情：", "AbstractQxyBaseService_1", "taxc-tsate-mservice", new Object[0]));
        // If getTaskResult or saving the started task's taskId throws, result becomes a failure
        // holding the exception message. The finally block runs before the catch's return and
        // writes status "3" with it.
        try {
            result = getTaskResult(vo);
            saveRequestInfo(result, vo.getOrg(), vo.getId());
        } catch (Exception e) {
            logger.error("qxy-发起任务异常,recordId={}" + e.getMessage(), vo.getId());
            logger.error(ExceptionUtil.toString(e));
            result = new TaxResult<>(false, null, e.getMessage(), null);
            return result;
        }finally {
            // This also covers a failure that getTaskResult returns without throwing, such as the
            // base default.
            if(!result.isSuccess()){
                failedlog.append(result.getMessage());
                DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedlog);
            }
        }
        return result;
    }


    /**
     * Unless overridden this always yields a failure with no data, so sendTask then marks the
     * record FAIL and saves no taskId.
     */
    public TaxResult<RepTaskData> getTaskResult(SBMessageBaseVo vo){
        return new TaxResult<>(false, null, ResManager.loadKDString("调用下载接口异常,详情", "AbstractQxyBaseService_2", "taxc-tsate-mservice", new Object[0]), null);
    }
    public boolean getExIsUpdateFlag(){
        return true;
    }
    /**
     * The empty default is what updateSingleTaskFailStatus receives unless a subclass supplies
     * text.
     */
    public String getFailMsg(String message){
        return "";
    }

    public void doBusiness(String qyId, TaxResult<RepTaskData> taskResult, SBMessageBaseVo vo) {
        RepTaskData data = taskResult.getData();
        // An empty status payload or empty repData is treated as an error, and the exception
        // carries the service's own message in place of %1$s.
        if (EmptyCheckUtils.isEmpty(data) || EmptyCheckUtils.isEmpty(data.getRepData())) {
            String notify = ResManager.loadKDString("企享云下载接口未正常返回数据，请联系技术人员。接口返回提示： %1$s", "AbstractQxyBaseService_3", "taxc-tsate-mservice", new Object[0]);
            String notifyMsg = String.format(notify, taskResult.getMessage());
            throw new KDBizException(notifyMsg);
        }
        // Only a SUCCESS task status reaches the data handling. Other finished statuses return
        // normally, so synTaskResult still records their status.
        if (QxyBusinessStatusEnum.SUCCESS == data.getTaskStatus()) {
            // getBusinessData 子类重写，各自不同任务得业务数据获取
            dealBusinessData(getBusinessData(qyId,vo,taskResult),vo);
        }
    }

    // 子类继承重写，处理接口返回的业务数据
    public void dealBusinessData(TaxResult<RepTaskData> businessData, SBMessageBaseVo vo) {
        // The base handler ignores an unsuccessful result and throws when originData is empty;
        // otherwise it does nothing more.
        if (!businessData.isSuccess()) {
            return;
        }
        if (EmptyCheckUtils.isEmpty((businessData.getData().getOriginData()))) {
            String notify = ResManager.loadKDString("企享云下载接口未正常返回数据，请联系技术人员。接口返回提示： %1$s", "AbstractQxyBaseService_3", "taxc-tsate-mservice", new Object[0]);
            String notifyMsg = String.format(notify, businessData.getMessage());
            throw new KDBizException(notifyMsg);
        }
    }


    public TaxResult queryResult(String qyId, String taskId) {
        return QxyApi.getTaskStatus(qyId, taskId);
    }

    public void saveRequestInfo(TaxResult<RepTaskData> result, String orgId, Long recordId) {
        // Nothing is saved for a failed result. For a successful one, a null data or blank taskId
        // throws, and sendTask turns that into a FAIL status carrying this message.
        if (taskIsSuccess(result)) {
            RepTaskData data = result.getData();
            if (data == null) {
                throw new KDBizException(ResManager.loadKDString("接口返回成功但缺失关键data信息,请联系技术人员。", "AbstractQxyBaseService_4", "taxc-tsate-mservice", new Object[0]));
            }
            String taskId = data.getTaskId();
            if (StringUtil.isBlank(taskId)) {
                throw new KDBizException(ResManager.loadKDString("接口未正常返回数据,请联系技术人员。", "AbstractQxyBaseService_5", "taxc-tsate-mservice", new Object[0]));
            }
            logger.info("qxy -saveRequestInfo taskId={}" , taskId, orgId);
            TsateRequestInfoBusiness.saveRequestId(orgId, taskId, recordId + "", null, null, SupplierEnum.QXY);
        }

    }

    /**
     * The default check is just isSuccess, and subclasses may override it to decide when a taskId
     * gets saved.
     */
    public boolean taskIsSuccess(TaxResult<RepTaskData> result) {
        return result.isSuccess();
    }

}
