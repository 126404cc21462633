/*
 * Sends a download task for a declaration document to QXY for one declare record, stores the
 * returned task id as request info, and later polls that task to fetch and save the produced file.
 * sendDownLoadDeclareFileTask chooses the certificate task (WSPZ) or the declaration-form PDF task
 * (SBBFILE) by operation type. Both tasks are built from the message's tax type and tax period.
 * synDeclareFileResult reads the stored task id and queries its status. When the task has
 * finished, it saves the file URL and updates the record status, marking the record failed if
 * saving throws.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.enums.DeclareMethodEnums;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.ZsxmRequestData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyDeclareFileUrlEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPzlDmEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.util.SbpzRecordSaveUtils;

import org.apache.commons.lang.StringUtils;

public class QxyDeclareFileService {
	private static final Log logger = LogFactory.getLog(QxyDeclareFileService.class);

	public static TaxResult sendDownLoadDeclareFileTask(SBMessageBaseVo baseVo) {
		// If the operation type matches neither key, this freshly built TaxResult is what gets
		// checked and returned.
		TaxResult<RepTaskData> result = new TaxResult();
		SbpzMessageVo sbpzMessageVo = baseVo.handler(SbpzMessageVo.class);
		String operationType = baseVo.getOperationType();
		String qyId = TsateCompanyInfoBusiness.getQyId(baseVo.getNsrsbh(), SupplierEnum.QXY);
		String orgId = baseVo.getOrg();
		Long recordId = baseVo.getId();
		if (DeclareMethodEnums.WSPZ.getKey().equals(operationType)) {
			logger.info("qxy - start sendWspzTask qyid={}，recordId={}", qyId, recordId);
			result = sendWspzTask(qyId, sbpzMessageVo);
		}
		if (DeclareMethodEnums.SBBFILE.getKey().equals(operationType)) {
			logger.info("qxy - start sendSbbfileTask qyid={}，recordId={}", qyId, recordId);
			result = sendSbbfileTask(qyId, sbpzMessageVo);
		}
		// The task id is stored only after a successful send; synTaskResult cannot find the task
		// without this request row.
		if(result.isSuccess()) {
			logger.info("qxy - begin saveRequestInfo");
			saveRequestInfo(result, orgId, recordId);
		}
		return result;
	}
	
	/**
	 * A successful response that lacks data or a task id throws. The row is saved with the record
	 * id as a string and null for the two type arguments, which is why synTaskResult looks it up
	 * with null.
	 */
	private static void saveRequestInfo(TaxResult<RepTaskData> result, String orgId, Long recordId) {
		RepTaskData data = result.getData();
		if (data == null) {
			throw new KDBizException(ResManager.loadKDString("接口返回成功但缺失关键data信息,请联系技术人员。",
					"QxyDeclareFileService_0", "taxc-tsate-mservice", new Object[0]));
		}
		String taskId = data.getTaskId();
		if (StringUtil.isBlank(taskId)) {
			throw new KDBizException(ResManager.loadKDString("接口未正常返回数据,请联系技术人员。",
					"QxyDeclareFileService_1", "taxc-tsate-mservice", new Object[0]));
		}
		logger.info("qxy -saveRequestInfo taskId={}", taskId, orgId);
		TsateRequestInfoBusiness.saveRequestId(orgId, taskId, recordId + "", null, null, SupplierEnum.QXY);
	}

	/**
	 * WSPZ wraps the same single item that SBBFILE uses in a one-element list; the period passed
	 * alongside it comes from SBQJ.
	 */
	public static TaxResult<RepTaskData> sendWspzTask(String qyId, SbpzMessageVo sbpzMessageVo) {
		return QxyApi.downloadWspz(qyId, buildRequestData(sbpzMessageVo), sbpzMessageVo.getDate(SbpzMessageVo.Key.SBQJ));
	}

	/**
	 * SBBFILE sends the single item, the SBQJ period and the whole message.
	 */
	public static TaxResult<RepTaskData> sendSbbfileTask(String qyId, SbpzMessageVo sbpzMessageVo) {
		return QxyApi.downloadDeclarePdf(qyId, buildSingleData(sbpzMessageVo), sbpzMessageVo.getDate(SbpzMessageVo.Key.SBQJ), sbpzMessageVo);
	}
	
	private static List<ZsxmRequestData> buildRequestData(SbpzMessageVo sbpzMessageVo) {
		List<ZsxmRequestData> requestData = new ArrayList<>();
		requestData.add(buildSingleData(sbpzMessageVo));
		return requestData;
	}
	
	/**
	 * The tax period start and end are formatted as dates, and the document code is derived from
	 * the tax type together with that period. Only the WHSYJSF tax type gets the fixed zspm code.
	 */
	private static ZsxmRequestData buildSingleData(SbpzMessageVo sbpzMessageVo) {
		ZsxmRequestData requestData = new ZsxmRequestData();
		String typeNumber = sbpzMessageVo.getString(SbpzMessageVo.Key.TAXTYPE_NUMBER);
		Date skssqq = sbpzMessageVo.getDate(SbpzMessageVo.Key.SKSSQQ);
		Date skssqz = sbpzMessageVo.getDate(SbpzMessageVo.Key.SKSSQZ);
		requestData.setSsqQ(DateUtils.format(skssqq));
		requestData.setSsqZ(DateUtils.format(skssqz));
		requestData.setYzpzzlDm(QxyPzlDmEnum.getQxyCodeBySsqAndTaxTypeCode(typeNumber, skssqq, skssqz));
		if (DeclareTypeEnum.WHSYJSF.getCode().equals(typeNumber)) {
			requestData.setZspmDm("302170200");
		}
		return requestData;
	}

	/**
	 * Exceptions are logged and swallowed, so a failed poll does not reach the caller.
	 */
	public static void synDeclareFileResult(String qyId, SBMessageBaseVo vo) {
		try {
			logger.info("qyx-开始进行税局验证状态获取");
			synTaskResult(qyId, vo);
		} catch (Exception e) {
			logger.error("下载申报文件异常：error={} rocordId={}", ExceptionUtil.toString(e));
		}
	}

	/**
	 * A missing request row or a record that is no longer PROCESSING ends quietly. A failed status
	 * query or a still-running task returns without changes, leaving the task for a later poll.
	 */
	private static void synTaskResult(String qyId, SBMessageBaseVo vo) {
		Long recordId = vo.getId();
		DynamicObject requestObj = TsateRequestInfoBusiness.queryOne(recordId + "", null, "1");
		DynamicObject recordObj = TsateDeclareRecordBusiness.getRecordByIdAndStatus(recordId, ExecuteStatusEnum.PROCESSING);
		if (requestObj == null || recordObj == null) {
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
		if (QxyRepHelper.isRunningTask(taskResult)) {
			return;
		}
		long requestId = requestObj.getLong("id");
		// If saving the file throws, the record is marked failed with a localized message and the
		// method returns, so the success update below is skipped.
		try {
			logger.info("qxy-开始保持申报文件数据");
			doBusiness(taskResult, vo);
		} catch (Exception e) {
			logger.error("保存数据时出现异常：" + ExceptionUtil.toString(e));
			QxyRepHelper.updateSingleTaskFailStatus(taskResult, recordId, requestId,
					ResManager.loadKDString("保存文件数据时出现异常。", "QxyDeclareFileService_3", "taxc-tsate-mservice", new Object[0]));
			return;
		}
		QxyRepHelper.updateSingleTaskStatus(taskResult, recordId, requestId);
	}

	/**
	 * Only a SUCCESS status saves a file; other finished statuses save nothing and fall through to
	 * the status update. The URL key in the detail info is chosen from the operation type, so an
	 * SBBFILE task reads the key mapped to SBBFILE. Missing detail info or a blank URL throws, and
	 * synTaskResult turns that into a failed status.
	 */
	private static void doBusiness(TaxResult<RepTaskData> taskResult, SBMessageBaseVo vo) {
		RepTaskData data = taskResult.getData();
		String resultMessage = data.getTaskResultMessage();
		if(QxyBusinessStatusEnum.SUCCESS == data.getTaskStatus()) {
			JSONObject info = data.getDetailInfo();
			if (info == null) {
				String notify = ResManager.loadKDString("企享云下载接口未正常返回数据，请联系技术人员。接口返回提示： %1$s",
						"QxyDeclareFileService_5", "taxc-tsate-mservice", new Object[0]);
				String notifyMsg = String.format(notify, resultMessage);
				throw new KDBizException(notifyMsg);
			}
			String fileOssUrl = info.getString(QxyDeclareFileUrlEnum.getFileUrlKeyByTaskKey(vo.getOperationType()));
			if(StringUtils.isBlank(fileOssUrl)) {
				String notify = ResManager.loadKDString("企享云下载接口未正常返回数据，请联系技术人员。接口返回提示： %1$s",
						"QxyDeclareFileService_5", "taxc-tsate-mservice", new Object[0]);
				String notifyMsg = String.format(notify, resultMessage);
				throw new KDBizException(notifyMsg);
			}
			SbpzRecordSaveUtils.dealUrlAndSave(fileOssUrl, SupplierEnum.QXY, vo);
		}
	}
}
