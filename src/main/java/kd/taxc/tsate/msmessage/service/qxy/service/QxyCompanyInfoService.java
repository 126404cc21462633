/*
 * Registers or updates a taxpayer's company with the QXY channel and, when the channel also
 * returns a task id, links that task to a processing verification declare record; a later poll
 * reads that task's status. dealCompanyInfo loads the channel identity data, then saveCompanyInfo
 * creates or modifies the remote company depending on whether a local company record exists for
 * the taxpayer number. It stores the returned org id as the authorization code and then records
 * the task through buildVerifyRecord. synVerifyResult is the polling entry: it finds the stored
 * task id for a record, queries its status and updates the record once the task has finished.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepCompanyInfoData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;

public class QxyCompanyInfoService {
	private static final ExecuteTypeEnums SJYZ = ExecuteTypeEnums.SJYZ;
	private static final SupplierEnum qxy = SupplierEnum.QXY;
	private static Log logger = LogFactory.getLog(QxyCompanyInfoService.class);
	
	public static DynamicObject getCompanyInfo(String nsrsbh) {
		return TsateCompanyInfoBusiness.getCompanyInfo(nsrsbh, SupplierEnum.QXY);
	}
	
	public static ApiResult dealCompanyInfo(SBMessageBaseVo vo) {
		// Starts as the default failure response, so an early return reports failure unless the
		// result is replaced later.
		ApiResult result = CustomApiResult.buildDefultFailResponse();
		IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
		if (identityData == null) {
			String notify = ResManager.loadKDString("基础设置异常 %1$s 未配置通道验证信息", "QxyCompanyInfoService_3",
					"taxc-tsate-mservice", new Object[0]);
			// The localized message has one %1$s slot, filled with the platform line separator.
			String notifyMsg = String.format(notify, System.getProperty("line.separator"));
			result.setMessage(notifyMsg);
			return result;
		}
		// The declaring region from the message is copied into the identity data before either
		// channel call uses it.
		identityData.setDldq(vo.getSbdq());
		return saveCompanyInfo(vo.getNsrsbh(), vo.getOrg(), identityData, result);
	}
	
	/**
	 * A new company record is only built in memory here and is persisted later by
	 * buildCompanyInfoAndSave. On a channel error the helper writes the error into the passed
	 * result, which is then returned.
	 */
	private static ApiResult saveCompanyInfo(String nsrsbh, String org, IdentityData identityData, ApiResult result) {
		DynamicObject companyInfo = getCompanyInfo(nsrsbh);
		TaxResult<RepCompanyInfoData> dealResult;
		if(companyInfo == null) {
			logger.info("qxy-创建企业开始 nsrshb={}", nsrsbh);
			companyInfo = TsateCompanyInfoBusiness.newCompanyInfo();
			dealResult = QxyApi.createCompanyInfo(identityData);
		} else {
			logger.info("qxy-修改企业开始 nsrshb={}", nsrsbh);
			// Modify identifies the remote company by the authorization code stored from an
			// earlier create.
			identityData.setQyid(companyInfo.getString("authorizationcode"));
			dealResult = QxyApi.modifyCompanyInfo(identityData);
		}
		if(QxyRepHelper.checkRepDataAndBuildErroApiResult(dealResult, result)) {
			return result;
		}
		RepCompanyInfoData data = dealResult.getData();
		Object originData = data.getOriginData();
		// A response without origin data or without an org id throws instead of returning a
		// failure result, so the caller sees an exception.
		if( originData == null || StringUtils.isBlank(data.getQyxOrgId())) {
			String notify = ResManager.loadKDString("保存企业接口未正常返回数据,请联系技术人员。 %1$s message：", "QxyCompanyInfoService_4",
					"taxc-tsate-mservice", new Object[0]);
			String notifyMsg = String.format(notify, data.getMessage());
			throw new KDBizException(notifyMsg);
		}
		logger.info("qxy-开始保存企业id nsrshb={} qyid={}", nsrsbh, data.getQyxOrgId());
		buildCompanyInfoAndSave(companyInfo, data.getQyxOrgId(), nsrsbh);
		result = CustomApiResult.dealResponse(null,
				ResManager.loadKDString("保存成功", "QxyCompanyInfoService_2", "taxc-tsate-mservice", new Object[0]),
				"4", true);
		// Runs after the success result is built; failures inside are caught and logged, so the
		// returned success is not changed.
		buildVerifyRecord(data.getTaskId(), org);
		return result;
	}
	
	/**
	 * A blank task id means there is no verification task to record. Otherwise the org's
	 * processing SJYZ record is reused, or a new one is assembled, and the request row keyed by
	 * that record id is created or updated with the same "4"/"1" arguments that synTaskResult uses
	 * to find it.
	 */
	private static void buildVerifyRecord(String taskId, String orgId) {
		if(StringUtils.isBlank(taskId)) {
			return;
		}
		logger.info("qxy-开始生成任务 taskId={}", taskId);
		try(TXHandle handle = TX.required()){
			try {
				DynamicObject qxySjyzTask = TsateDeclareRecordBusiness.getRecordByBusinessField(orgId, SJYZ.getExecuteType(),
						qxy.getCode(), ExecuteStatusEnum.PROCESSING);
				if (qxySjyzTask == null) {
					qxySjyzTask = TsateDeclareRecordBusiness.assembleDeclareRecord(orgId, SJYZ, qxy);
				}
				String recordId = qxySjyzTask.getString("id");
				DynamicObject requestObj = TsateRequestInfoBusiness.queryOne(recordId, "4", "1");
				if (requestObj == null) {
					TsateRequestInfoBusiness.saveRequestId(orgId, taskId, recordId, "", "4", qxy);
				} else {
					TsateRequestInfoBusiness.updateRequestId(taskId, recordId, requestObj);
				}
			} catch (Exception e) {
				// The transaction is marked for rollback and the error is only logged, not
				// rethrown.
				handle.markRollback();
				logger.error("保存企业信息同时下发税务信息采集任务失败：error={} orgId={}", ExceptionUtil.toString(e), orgId);
			}
		}
	}
	
	/**
	 * Nothing is written when the stored code already equals the returned id, for example when a
	 * modify returns the same id. The channel fields and nsrsbh are set only when no code was
	 * stored, which is the first binding.
	 */
	private static void buildCompanyInfoAndSave(DynamicObject companyInfo, String qyId, String nsrsbh) {
		String authorizationcode = companyInfo.getString("authorizationcode");
		if(StringUtils.equals(authorizationcode, qyId)) {
			return;
		}
		if(StringUtils.isBlank(authorizationcode)) {
			 companyInfo.set("declarechannel", SupplierEnum.QXY.getId());
			 companyInfo.set("nsrsbh", nsrsbh);
			 companyInfo.set("channel", SupplierEnum.QXY.getCode());
		}
		companyInfo.set("authorizationcode", qyId);
		TsateCompanyInfoBusiness.savaCompanyInfo(companyInfo);
	}
	
	/**
	 * Exceptions are logged and swallowed, so a failed poll does not reach the caller.
	 */
	public static void synVerifyResult(String qyId, Long recordId) {
		try {
			logger.info("qyx-开始进行税局验证状态获取");
			synTaskResult(qyId, recordId);
		} catch (Exception e) {
			logger.error("同步采集任务状态失败：error={} rocordId={}", ExceptionUtil.toString(e), recordId);
		}
	}
	
	/**
	 * Needs both the request row and a record that is still PROCESSING. A failed status query or a
	 * still-running task leaves everything unchanged, so a later poll can try again.
	 */
	private static void synTaskResult(String qyId, Long recordId) {
		DynamicObject requestObj = TsateRequestInfoBusiness.queryOne(recordId + "", "4", "1");
		DynamicObject qxySjyzTask = TsateDeclareRecordBusiness.getRecordByIdAndStatus(recordId, ExecuteStatusEnum.PROCESSING);
		if(requestObj == null || qxySjyzTask == null) {
			logger.info("未找到对应的taskId或recordId，任务执行结束 rocordId={}", recordId);
			return;
		}
		String taskId = requestObj.getString("requestid");

		logger.info("qyx-调用查询任务状态开始 qyid={} taskdId={}", qyId, taskId);
		TaxResult<RepTaskData> taskResult = QxyApi.getTaskStatus(qyId, taskId);
		if (!taskResult.isSuccess()) {
			logger.info("查询接口调用失败 qyId={}，taskId={}", qyId, taskId);
			return;
		}
		if(QxyRepHelper.isRunningTask(taskResult)) {
			return;
		}
		QxyRepHelper.updateSingleTaskStatus(taskResult, recordId, requestObj.getLong("id"));
	}
}
