/*
 * Each start method issues a remote Qxy task through a Qxy service or QxyApi and turns the
 * TaxResult into an ApiResult with taskResult: status "2" when issued, "3" when rejected. refresh,
 * chosen by the vo's operation type, runs the matching sync and then answers from the stored
 * declare record's executestatus through recordResult. Exceptions are logged and reported through
 * failure, and some start paths also mark the record failed through DirectDeclareLogUtils. Before
 * calling the services, the fill methods write the params those services read into the vo's own
 * params map.
 */
package kd.taxc.tsate.msmessage.service;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.TsateTaskTypeBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.enums.DeclareMethodEnums;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyCompanyInfoService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyDeclareFileService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyHistoryService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyQcService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxySjOrgInfoService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxySyncTaxStatusService;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzStrategyFactory;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * qxy通道消息发送类：各 web key 发起企享云任务，refresh 同步对应任务的结果。
 * 申报、缴款、作废、截图没有企享云服务，返回接口的默认结果。
 */
public class QxyMessageSendServiceImpl implements MessageSendService {

    private static final Log LOGGER = LogFactory.getLog(QxyMessageSendServiceImpl.class);

    @Override
    public ApiResult sendMessage(SBMessageBaseVo vo) {
        return CustomApiResult.buildDefultFailResponse();
    }

    @Override
    public ApiResult paymentRequest(SBMessageBaseVo vo) {
        return CustomApiResult.buildDefultFailResponse();
    }

    @Override
    public ApiResult screenshot(SBMessageBaseVo vo) {
        return CustomApiResult.buildDefultFailResponse();
    }

    /**
     * 企业信息同步到企享云并下发登录校验任务
     */
    @Override
    public ApiResult verify(SBMessageBaseVo vo) {
        try {
            // dealCompanyInfo builds the ApiResult itself; only an exception goes through failure,
            // which leaves the record unchanged.
            return QxyCompanyInfoService.dealCompanyInfo(vo);
        } catch (Exception e) {
            return failure(vo, e);
        }
    }

    /**
     * 完税证明（wspz）、申报表文件（sbbfile）下载任务；发起失败时记录置为失败
     */
    @Override
    public ApiResult downloadVoucher(SBMessageBaseVo vo) {
        try {
            // Params must be present before the task is sent, because the file service reads dates
            // and type from them; putIfAbsent keeps values the caller already supplied.
            fillSbpzParams(vo);
            TaxResult result = QxyDeclareFileService.sendDownLoadDeclareFileTask(vo);
            if (!result.isSuccess()) {
                // A rejected task marks the record failed here, and taskResult below still answers
                // with the failure and status "3".
                markFailed(vo, result.getMessage());
            }
            return taskResult(result);
        } catch (Exception e) {
            // Exceptions also mark the record failed here, unlike verify and syncTaxStatus, which
            // only report through failure.
            markFailed(vo, e.getMessage());
            return failure(vo, e);
        }
    }

    /**
     * 税费种核定信息采集任务
     */
    @Override
    public ApiResult downloadVerification(SBMessageBaseVo vo) {
        // There is no try/catch: an exception from sendTask reaches the caller, and a rejected
        // task leaves the record unmarked.
        return taskResult(new QxySjOrgInfoService().sendTask(vo));
    }

    /**
     * 税局申报状态同步任务
     */
    @Override
    public ApiResult syncTaxStatus(SBMessageBaseVo vo) {
        try {
            QxySyncTaxStatusService.syncStatus(vo);
            // The answer is whatever status the record holds after syncStatus has run, not a value
            // returned by syncStatus.
            return recordResult(vo);
        } catch (Exception e) {
            return failure(vo, e);
        }
    }

    /**
     * 已申报数据下载任务
     */
    @Override
    public ApiResult downloadHistory(SBMessageBaseVo vo) {
        // Like downloadVerification, exceptions propagate and a rejected task does not mark the
        // record.
        return taskResult(QxyHistoryService.startHistoryTask(vo));
    }

    /**
     * 期初数据下载任务
     */
    @Override
    public ApiResult downloadQc(SBMessageBaseVo vo) {
        return taskResult(QxyQcService.startQcTask(vo));
    }

    /**
     * 申报事项下载任务（申报期为所属期止的下一个月），任务号存为记录的 "1" 类请求
     */
    @Override
    public ApiResult downloadSbsxxz(SBMessageBaseVo vo) {
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        // Example: a tax period ending in month 3 sends month 4 and that date's year to the task.
        Date sbqj = DateUtils.addMonth(vo.getSkssqz(), 1);
        TaxResult<RepTaskData> result = QxyApi.loadSbxxTask(qyId, DateUtils.getYearOfDate(sbqj), DateUtils.getMonthOfDate(sbqj));
        if (result.isSuccess()) {
            // The returned task id is stored against the record id as text, with request type "1".
            TsateRequestInfoBusiness.saveRequestId(result.getData().getTaskId(), String.valueOf(vo.getId()), null, "1");
        } else {
            // Only a rejected task marks the record; exceptions in this method are not caught.
            markFailed(vo, result.getMessage());
        }
        return taskResult(result);
    }

    /**
     * Syncs the task that the key started and answers with the record's status.
     */
    @Override
    public ApiResult refresh(SBMessageBaseVo vo) {
        // The operation type is compared with the web keys of DeclareMethodEnums and
        // ExecuteTypeEnums to pick which earlier task to sync.
        String key = vo.getOperationType();
        try {
            // Looked up before the branch, so an exception here ends in failure even when the key
            // is unknown.
            String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
            if (DeclareMethodEnums.VERIFY.getKey().equals(key)) {
                QxyCompanyInfoService.synVerifyResult(qyId, vo.getId());
            } else if (DeclareMethodEnums.WSPZ.getKey().equals(key) || DeclareMethodEnums.SBBFILE.getKey().equals(key)) {
                // Voucher params are filled again because the file sync reads the same keys as the
                // download task.
                fillSbpzParams(vo);
                QxyDeclareFileService.synDeclareFileResult(qyId, vo);
            } else if (DeclareMethodEnums.SFZHDXX.getKey().equals(key)) {
                new QxySjOrgInfoService().syncData(vo);
            } else if (ExecuteTypeEnums.TBZT.getKey().equals(key)) {
                QxySyncTaxStatusService.refresh(vo);
            } else if (ExecuteTypeEnums.LSXZ.getKey().equals(key)) {
                QxyHistoryService.refresh(vo);
            } else if (ExecuteTypeEnums.QCXZ.getKey().equals(key)) {
                QxyQcService.refresh(vo);
            } else if (DeclareMethodEnums.SBSXXZ.getKey().equals(key)) {
                // Params are written before the factory runs because the declaration-items
                // handlers read them; put overwrites any earlier values.
                fillSbsxxzParams(vo);
                SbsxxzStrategyFactory.doCommonHandler(vo, SupplierEnum.QXY);
            } else {
                // Unknown key: the default failure, without reading the record.
                return CustomApiResult.buildDefultFailResponse();
            }
            // Every handled key answers from the record, so the reply reflects whatever status the
            // sync stored.
            return recordResult(vo);
        } catch (Exception e) {
            return failure(vo, e);
        }
    }

    /**
     * The voucher services read these params; the declaring period is the month after the tax
     * period.
     */
    private static void fillSbpzParams(SBMessageBaseVo vo) {
        Map<String, Object> params = vo.getParams();
        params.putIfAbsent(SbpzMessageVo.Key.SKSSQQ.getKey(), vo.getSkssqq());
        params.putIfAbsent(SbpzMessageVo.Key.SKSSQZ.getKey(), vo.getSkssqz());
        // sbqj stays null when skssqz is missing; otherwise, for example, a tax period ending in
        // month 6 gives sbqj in month 7.
        params.putIfAbsent(SbpzMessageVo.Key.SBQJ.getKey(), vo.getSkssqz() == null ? null : DateUtils.addMonth(vo.getSkssqz(), 1));
        params.putIfAbsent(SbpzMessageVo.Key.TAXTYPE_NUMBER.getKey(), vo.getType());
        // Both type keys get the record's type, so a service may read either name.
        params.putIfAbsent(SbpzMessageVo.Key.TYPENUMBER.getKey(), vo.getType());
    }

    /**
     * The declaration-items handlers read these params: the task type (tsate_tasktype number and id),
     * org, operator and operate time, the ids and time as Long values.
     */
    private static void fillSbsxxzParams(SBMessageBaseVo vo) {
        String taskCode = "SBSXXZ";
        Map<String, Object> params = vo.getParams();
        params.put(SbsxxzMessageVo.Key.TASK_CODE.getKey(), taskCode);
        // Takes the id of the first tsate_tasktype row numbered SBSXXZ; with no such row this line
        // throws, and refresh reports it through failure.
        params.put(SbsxxzMessageVo.Key.TASK_ID.getKey(), TsateTaskTypeBusiness.getByTakeNumber(taskCode, null).get(0).getLong("id"));
        params.put(SbsxxzMessageVo.Key.NSRSBH.getKey(), vo.getNsrsbh());
        // The org arrives as text; Long.valueOf throws on a value that is not numeric, which also
        // ends in failure.
        params.put(SbsxxzMessageVo.Key.ORG.getKey(), Long.valueOf(vo.getOrg()));
        params.put(SbsxxzMessageVo.Key.OPERATOR.getKey(), RequestContext.get().getCurrUserId());
        // Current user id and epoch milliseconds, matching the Long types declared in
        // SbsxxzMessageVo.Key.
        params.put(SbsxxzMessageVo.Key.OPERATTIME.getKey(), System.currentTimeMillis());
    }

    private static void markFailed(SBMessageBaseVo vo, String message) {
        // String.valueOf writes a null message into the log as the text "null" instead of failing.
        DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), new StringBuilder(String.valueOf(message)));
    }

    /**
     * Takes a raw TaxResult because callers pass results with different data types.
     */
    private static ApiResult taskResult(TaxResult result) {
        if (!result.isSuccess()) {
            return CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
        }
        Object data = result.getData();
        // Only RepTaskData yields a task id, any other data gives null; status "2" means the task
        // was issued, not finished.
        return CustomApiResult.success(data instanceof RepTaskData ? ((RepTaskData) data).getTaskId() : null,
                ResManager.loadKDString("任务已下发", "QxyMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), "2");
    }

    /**
     * The record's status as the answer: 1 in progress ("2"), 2 done ("4"), else failed ("3") with
     * its detail log.
     */
    private static ApiResult recordResult(SBMessageBaseVo vo) {
        DynamicObject record = TsateDeclareRecordBusiness.getRecordById(vo.getId());
        // A missing record and an unknown status both fall through to the failure answer.
        String status = record == null ? null : record.getString("executestatus");
        if (ExecuteStatusEnum.PROCESSING.getCode().equals(status)) {
            return CustomApiResult.success(null, ResManager.loadKDString("处理中", "QxyMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), "2");
        }
        if (ExecuteStatusEnum.SUCCESS.getCode().equals(status)) {
            return CustomApiResult.success(null, ResManager.loadKDString("处理成功", "QxyMessageSendServiceImpl_2", "taxc-tsate-mservice", new Object[0]), "4");
        }
        // detaillog becomes the message, so a record without a log gives a null message.
        return CustomApiResult.dealResponse(null, record == null ? null : record.getString("detaillog"), "3", false);
    }

    private static ApiResult failure(SBMessageBaseVo vo, Exception e) {
        // The full exception text goes to the log, while the reply shows only the exception
        // message.
        LOGGER.error("qxy处理失败 recordId=" + vo.getId() + " " + ExceptionUtil.toString(e));
        // The localized template is filled by String.format with the taxpayer id and the exception
        // message, so the resource must keep both placeholders.
        String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败，请联系技术人员：%2$s",
                "QxyMessageSendServiceImpl_3", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
        return CustomApiResult.dealResponse(null, message, "3", false);
    }
}
