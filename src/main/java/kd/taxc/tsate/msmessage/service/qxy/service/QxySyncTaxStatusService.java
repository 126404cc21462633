/*
 * Starts and then polls a QXY task that syncs the tax bureau's declaration status, and writes the
 * outcome to the declare record. syncStatus calls startTask, which sends the request and stores
 * the returned task id against the record id under request type "7". A later refresh call reads
 * that id back under the same type, queries the task through getTaskStatus and turns the returned
 * state into a declare status. An EDITING status undoes the local declaration through
 * resetUndeclaredStatus, and any other status marks the record successful.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepSyncDeclareTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPzlDmEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class QxySyncTaxStatusService {

	private static final Log logger = LogFactory.getLog(QxySyncTaxStatusService.class);
	public static void syncStatus(SBMessageBaseVo vo) {
		//发送税局任务
		TaxResult<RepTaskData> result = startTask(vo);
		// Only failure is written to the record here; on success the record is left as it is until
		// refresh settles it.
		if (result.isSuccess()) {
			logger.info("qxy同步税局任务发起成功");
		}else {
			DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), new StringBuilder(result.getMessage()));
			logger.info("qxy同步税局任务发起失败");
		}
	}
	/**
	 * The business id must parse as a long, since it is the declaration id that
	 * resetUndeclaredStatus resets. The record id is the key under which startTask saved the task
	 * id.
	 */
	public static void refresh(SBMessageBaseVo vo) {
		//更新申报状态
		Long declareId=Long.parseLong(vo.getBusinessId());
		Long recordId=vo.getId();
		QFilter filter = new QFilter("id", "=", recordId);
		DynamicObject dyn = BusinessDataServiceHelper.loadSingle("tsate_declare_record", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,"
				+ "type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log",new QFilter[] {filter});
		Date startTime = dyn.getDate("createtime");
		//判断任务执行时间是否超过1分钟
		if (System.currentTimeMillis() - startTime.getTime() <=60*1000) {
			//不在刷新状态时间范围内，直接退出
			logger.info("任务创建未超过一分钟，不执行刷新");
			return;
		}
		String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
		// The request type "7" must match the one startTask saves with; a different type finds no
		// task and the record is failed.
		String taskId=TsateRequestInfoBusiness.queryOneRequestId(recordId+"", "7", null);
		if (taskId == null) {
			//任务异常，提示重新发起
			{
				StringBuilder failedLog = new StringBuilder(ResManager.loadKDString("任务异常，未查找到企享云任务记录，需要重新发起", "QxySyncTaxStatusService_0", "taxc-tsate-mservice",new Object[0]));
				logger.info(failedLog.toString());
				DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
				return;
			}
		}
		TaxPeriodType periodType=DateUtils.getTaxLimit3(vo.getSkssqq(), vo.getSkssqz());
		String type="";
		// For "ccxws" records the business type, not the record type, is combined with the period
		// to choose the form code. The code can be null, and getTaskStatus only logs it as "null".
		if ("ccxws".equals(vo.getType())) {
			type=vo.getBusinessType();
		}else {
			type=vo.getType();
		}
		QxyPzlDmEnum pzzlDm=QxyPzlDmEnum.getByTaxLimitAndTaxTypeCode(type, periodType);
		TaxResult<DeclareStatusEnum> statusResult = getTaskStatus(qyId,taskId,pzzlDm,vo.getSkssqq(),vo.getSkssqz());
		if(!statusResult.isSuccess()) {
			// A RUNNING or NOTSTART code leaves the record's status unchanged, so a later refresh
			// call can query again. Any other failure, including a FAILD task, is final.
			if (QxyBusinessStatusEnum.RUNNING.getCode().equals(statusResult.getCode())
					||QxyBusinessStatusEnum.NOTSTART.getCode().equals(statusResult.getCode())) {

				logger.info("税局状态信息查询，企享云任务状态为未开始或执行中");
				// 任务未完成，直接退出,让job重新执行
				return;
			}else {
				logger.info("税局状态信息查询失败，标记任务失败");
				DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(),
						new StringBuilder(statusResult.getMessage()));
				return;
			}
		}
		DeclareStatusEnum status=statusResult.getData();
		logger.info("税局状态为:{}{}",status==null?"null":status.getCode(),status==null?"null":status.getDescr());
		// Only EDITING triggers the reset. DECLARED, IMPORTING and a null status all fall through
		// to SUCCESS.
		if(DeclareStatusEnum.EDITING==status) {
			//税局为未申报时重置申报状态
			resetUndeclaredStatus(declareId, recordId);
		}else {
			DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.SUCCESS.getCode(), new StringBuilder());
		}
	}
	
	
	/**
	 * The period sent is one month after the end of the tax period. The task id is saved only when
	 * the call succeeds, so a failed start leaves nothing for refresh to find.
	 */
	private static TaxResult<RepTaskData> startTask(SBMessageBaseVo vo) {
		Long declareRecordId = vo.getId();
		String nsrsbh = vo.getNsrsbh();
		Date skssqz = vo.getSkssqz();
		//申报期间取税款所属期止的下一个月
		Date sbqj = DateUtils.addMonth(skssqz, 1);
		Date sbrq = vo.getSbrq();
		String qyId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
		//发送企享云同步申报状况请求
		TaxResult<RepTaskData> result=QxyApi.startLoadDeclareInfoTask(qyId,sbqj,sbrq);
		if(result.isSuccess()) {
			String taskId = result.getData().getTaskId();
			TsateRequestInfoBusiness.saveRequestId(taskId, declareRecordId+"",null,"7");
		}

		return result;
	
	}
	
	//2.2.1 qxy状态查询，返回税局申报状态
	private static TaxResult<DeclareStatusEnum> getTaskStatus(String qyId,String taskId,QxyPzlDmEnum pzzlDm,Date skssqq,Date skssqz){
		logger.info("qxy状态查询 getTaskStatus方法入参{} {} {} {} {}",qyId,taskId,pzzlDm==null?"null":pzzlDm.getQxyCode(),skssqq,skssqz);
		TaxResult<DeclareStatusEnum> result=new TaxResult<>();
		TaxResult<RepTaskData> taskRep = QxyApi.getTaskStatus(qyId, taskId);
		RepSyncDeclareTaskData syncTaskRepData=new RepSyncDeclareTaskData();
		// A failed query call returns a failure with no code, which refresh treats as final.
		if(!taskRep.isSuccess()) {
			logger.error("qxy状态查询-2.2.1 查询失败");
			QxyRepHelper.resultFaild(result, taskRep.getMessage());
			return result;
		}
		QxyRepHelper.translate(taskRep.getData(), syncTaskRepData);
		// The task status is copied into the result code, which lets refresh tell still-running
		// tasks from failed ones.
		if(syncTaskRepData.getTaskStatus()!=null&&
				(QxyBusinessStatusEnum.FAILD==syncTaskRepData.getTaskStatus()
					||QxyBusinessStatusEnum.RUNNING==syncTaskRepData.getTaskStatus()
					||QxyBusinessStatusEnum.NOTSTART==syncTaskRepData.getTaskStatus())) {
			//调用失败或状态返回未开始或执行中
			result.setSuccess(false);
			result.setCode(syncTaskRepData.getTaskStatus().getCode());
			result.setMessage(syncTaskRepData.getTaskStatus().getDescr());
			return result;
		}
		// The state is looked up for the given task, form code and tax period. "statenotfound"
		// means the response had no entry for that form and period.
		String state = syncTaskRepData.getState(taskId,pzzlDm,skssqq,skssqz);
		if ("1".equals(state)) {
			QxyRepHelper.resultSuccess(result,DeclareStatusEnum.DECLARED);

		}else if("0".equals(state)) {
			QxyRepHelper.resultSuccess(result,DeclareStatusEnum.EDITING);

		}else if ("10".equals(state)) {
			//state为10时按导入中处理
			QxyRepHelper.resultSuccess(result,DeclareStatusEnum.IMPORTING);
		}else if ("statenotfound".equals(state)) {
			QxyRepHelper.resultFaild(result,ResManager.loadKDString("企享云返回中无对应属期申报表的状态信息。","QxyDeclareService_11", "taxc-tsate-mservice", new Object[0]));
		}else {
			QxyRepHelper.resultFaild(result,ResManager.loadKDString("企享云返回未知状态state:", "QxySyncTaxStatusService_1", "taxc-tsate-mservice",new Object[0])+state);
		}
		return result;
	}
	
   /**
    * Shares one empty log builder with every status update it makes.
    */
   private static void resetUndeclaredStatus(Long declareId,Long recordId) {
	   logger.info("重置申报状态为未申报");
		StringBuilder loginfo=new StringBuilder();
		// 查询该申报表下任务类型为YYJK且执行状态为1的执行记录，将其状态更新为2
		QFilter qFilter = new QFilter("sbbid", "=", declareId + "").and(new QFilter("tasktype.number", "=", "YYJK"))
				.and(new QFilter("executestatus", "=", "1"));
		DynamicObject[] recordObjs = BusinessDataServiceHelper.load("tsate_declare_record",
				MetadataUtil.getAllFieldString("tsate_declare_record"), new QFilter[] { qFilter });
		// Only the first matching YYJK record in executing state is marked successful, even if
		// several are found.
		if(recordObjs!=null&&recordObjs.length>0) {
			DirectDeclareLogUtils.updateStatus(recordObjs[0].getLong("id"), ExecuteStatusEnum.SUCCESS.getCode(), loginfo);
		}
		//取消预约缴款申请
		DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelDeclare", new Object[] { Collections.singletonList(declareId) });
		//重置申报状态为未申报，缴款状态为未缴款
		DirectDeclareLogUtils.updateDeclareStatusCompatible(declareId + "", recordId, "declarestatus", "editing", "2",loginfo);
		DirectDeclareLogUtils.updateDeclareStatusCompatible(declareId + "", recordId, "paystatus", "unpaid", "2",loginfo);
   }

}
