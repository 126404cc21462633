/*
 * Runs one channel's declaration, payment polling, voucher download and tax-type verification
 * through CloudccDirectDeclareService, and records each outcome. sendMessage and refresh look up
 * the declaration's request row by business id and row status, "1" for an open row and "2" for
 * fastpay. They then submit a new declaration or poll by the requestid stored on that row.
 * writeStatus maps the returned error code onto the declaration record and the request row: "4"
 * writes "2", while a failure or "3" writes "3". Exceptions are turned into a failed result with
 * code "3" by failure, so callers get a result instead of a throw.
 */
package kd.taxc.tsate.msmessage.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.RequestTypeEnum;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.helper.sfzhdxx.TsateSfzhdxxHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 数字银行通道：按文件申报（FileNo）、凭证下载、税费种核定信息下载；其余操作同 cloudcc
 */
public class SzyhMessageSendServiceImpl extends CloudccMessageSendServiceImpl {

    private static final Log logger = LogFactory.getLog(SzyhMessageSendServiceImpl.class);

    /**
     * Operation name matched against vo.getName(); it is also the task name used when polling, and
     * it selects DECLARESTATUS in writeStatus.
     */
    private static final String DIRECT_DECLARE = "directdeclare";

    /**
     * Operation name that makes refresh look for the row with status "2", and makes writeStatus
     * write PAYSTATUS.
     */
    private static final String FAST_PAY = "fastpay";

    /**
     * Polls the processing FileNo of the declaration, or submits the declaration file when there
     * is none, and writes the outcome as cloudcc does.
     */
    @Override
    public ApiResult sendMessage(SBMessageBaseVo vo) {
        try {
            // An open row ("1") means a file was already submitted, so its requestid is polled;
            // without this lookup every call would submit the declaration again.
            DynamicObject requestObj = TsateRequestInfoBusiness.getSzyhRequestBySbbIdAndStatus(vo.getBusinessId(), "1");
            ApiResult result = requestObj == null ? CloudccDirectDeclareService.submit(vo)
                    : CloudccDirectDeclareService.queryTaskStatusByFileNo(vo, requestObj.getString("requestid"), DIRECT_DECLARE);
            // writeStatus reads the row again with the same status "1", so that it can store the
            // reply data on it.
            return writeStatus(vo, result, DIRECT_DECLARE, "1");
        } catch (Exception e) {
            // failure returns success false with code "3", so writeStatus takes its failed branch
            // and marks the declaration declarefailed.
            return writeStatus(vo, failure(vo, e), DIRECT_DECLARE, "1");
        }
    }

    /**
     * directdeclare polls the processing FileNo, fastpay the declared one ("2"); sfzhdxx fetches
     * the tax-type approval result of the record's verification task.
     */
    @Override
    public ApiResult refresh(SBMessageBaseVo vo) {
        // The verification branch never reaches writeStatus; refreshVerification writes its own
        // record and row statuses.
        if ("sfzhdxx".equals(vo.getName())) {
            return refreshVerification(vo);
        }
        // For example, the name "fastpay" gives "2"; "directdeclare" and any other name give "1".
        String rowStatus = FAST_PAY.equals(vo.getName()) ? "2" : "1";
        try {
            DynamicObject requestObj = TsateRequestInfoBusiness.getSzyhRequestBySbbIdAndStatus(vo.getBusinessId(), rowStatus);
            // With no matching row there is nothing to poll, so an empty ApiResult is returned and
            // nothing is written.
            if (requestObj == null) {
                return new ApiResult();
            }
            ApiResult result = CloudccDirectDeclareService.queryTaskStatusByFileNo(vo, requestObj.getString("requestid"), vo.getName());
            // writeStatus writes only for directdeclare and fastpay; for other names the poll
            // result comes back unchanged.
            return writeStatus(vo, result, vo.getName(), rowStatus);
        } catch (Exception e) {
            return writeStatus(vo, failure(vo, e), vo.getName(), rowStatus);
        }
    }

    /**
     * The period end skssqz is passed as the voucher period. On success the record is set to "2"
     * along with whatever failedLog holds; on failure nothing is written here and the result is
     * returned as is.
     */
    @Override
    public ApiResult downloadVoucher(SBMessageBaseVo vo) {
        StringBuilder failedLog = new StringBuilder();
        ApiResult result = CloudccDirectDeclareService.downloadVoucher(vo, failedLog, vo.getSkssqz());
        if (result.getSuccess()) {
            DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
        }
        return result;
    }

    /**
     * Only a failed download writes anything: the record becomes "3" with the taxpayer id followed
     * by the reply message. A success leaves the record as it was.
     */
    @Override
    public ApiResult downloadVerification(SBMessageBaseVo vo) {
        ApiResult result = CloudccDirectDeclareService.downloadVerification(vo);
        if (!result.getSuccess()) {
            StringBuilder failedLog = taxpayerLog(vo).append(result.getMessage());
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }
        return result;
    }

    /**
     * Finishes a verification task. The record's VERIFICATION request row with status "1" holds
     * the task data as JSON, which is parsed into a Map and passed to queryVerification.
     */
    private ApiResult refreshVerification(SBMessageBaseVo vo) {
        StringBuilder failedLog = taxpayerLog(vo);
        DynamicObject requestObj = TsateRequestInfoBusiness.queryOne(String.valueOf(vo.getId()), RequestTypeEnum.VERIFICATION.getCode(), "1");
        if (requestObj == null) {
            return new ApiResult();
        }
        ApiResult result;
        try {
            result = CloudccDirectDeclareService.queryVerification(vo, JsonUtil.fromJson(requestObj.getString("data"), Map.class));
            // Code "4" means the approval result is ready. It is saved, the row is set to "2" with
            // the result data, and the record is set to "2".
            if (StringUtils.equals("4", result.getErrorCode())) {
                Map<String, Object> approvedData = new HashMap<>(4);
                approvedData.put("data", result.getData());
                // dataConversion is given a map whose "data" key holds the reply data, as built on
                // the line above.
                Map<String, Object> sfzhdMap = TsateSfzhdxxHelper.dataConversion(vo, approvedData, SupplierEnum.SZYH);
                TsateSfzhdxxHelper.saveAndCompareData(sfzhdMap, vo.getOrg(), vo.getId());
                ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JsonUtil.toJson(result.getData()), "2");
                DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
                return result;
            }
        } catch (Exception e) {
            // The failure result has success false, so the block below marks both the row and the
            // record as "3".
            result = failure(vo, e);
        }
        // A successful reply with any other code, such as "2", writes nothing. The row keeps
        // status "1", so the next refresh finds it again and polls once more.
        if (!result.getSuccess()) {
            ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), null, "3");
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog.append(result.getMessage()));
        }
        return result;
    }

    /**
     * Code "4" marks the declaration declared (fastpay: paid) and its request row "2"; a failure
     * or "3" marks them failed with "3"; other codes write nothing here.
     */
    private ApiResult writeStatus(SBMessageBaseVo vo, ApiResult result, String name, String rowStatus) {
        boolean declare = DIRECT_DECLARE.equals(name);
        if (!declare && !FAST_PAY.equals(name)) {
            return result;
        }
        // DECLARESTATUS and PAYSTATUS are field-name constants inherited from the parent class.
        String field = declare ? DECLARESTATUS : PAYSTATUS;
        // Only directdeclare reads the request row again; for fastpay requestObj stays null, so
        // only the declaration field is written.
        DynamicObject requestObj = declare ? TsateRequestInfoBusiness.getSzyhRequestBySbbIdAndStatus(vo.getBusinessId(), rowStatus) : null;
        // defaultString makes a null message append nothing, instead of the text "null" that
        // StringBuilder would append.
        StringBuilder failedLog = taxpayerLog(vo).append(StringUtils.defaultString(result.getMessage()));
        String rowResult;
        if (StringUtils.equals("4", result.getErrorCode())) {
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), field, declare ? "declared" : "paid", "2", failedLog);
            rowResult = "2";
        } else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
            logger.info("szyh 处理失败" + JsonUtil.toJson(result));
            // A "3" that came with success true is normalised here to ErrorCode.FAIL with success
            // false, so callers see a failure.
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), field, declare ? "declarefailed" : "payfailed", "3", failedLog);
            rowResult = "3";
        } else {
            return result;
        }
        if (requestObj != null) {
            // Objects.toString(data, null) keeps null data as null rather than the string "null".
            ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), Objects.toString(result.getData(), null), rowResult);
        }
        return result;
    }

    /**
     * Returns a new builder holding the localised taxpayer-id prefix; each call gets its own, so
     * text appended for one record never carries over to another.
     */
    private static StringBuilder taxpayerLog(SBMessageBaseVo vo) {
        return new StringBuilder(String.format(ResManager.loadKDString("纳税人识别号：%s", "SzyhMessageSendServiceImpl_0",
                "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()));
    }

    /**
     * Logs the full exception and builds a result with null data, a localised message holding the
     * taxpayer id and the exception message, code "3" and success false.
     */
    private static ApiResult failure(SBMessageBaseVo vo, Exception e) {
        logger.error("szyh 处理失败：" + ExceptionUtil.toString(e));
        return CustomApiResult.dealResponse(null, String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败：%2$s",
                "SzyhMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage()), "3", false);
    }
}
