/*
 * Implements the message service for the cloudcc supplier, driving the declaration and payment of
 * the tax record named by the message's business id. Each flow first looks up a stored request by
 * business id and a status value, then polls the remote task through CloudccDirectDeclareService.
 * An error code of "4" is written as success with status "2"; a code of "3" or an unsuccessful
 * result is written as failure with status "3". A new declaration or payment is submitted only
 * when no usable outcome exists, or, for query-only messages, when a declaration has sat in
 * "declaring" too long. Verify and screenshot only mark the log record, and voucher download is
 * handed to the SZYH supplier's service.
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.time.Instant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.mservice.constant.SupplierDeclareServiceEnum;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

import org.apache.commons.lang.StringUtils;

/**
 * cloudcc 申报、缴款消息发送
 */
public class CloudccMessageSendServiceImpl implements MessageSendService {

    /**
     * Field name of the declaration state. It is passed to updateDeclareStatusAndBackupData and
     * also read from the loaded tcvat_nsrxx record to detect "declaring"; PAYSTATUS is the
     * matching field for payments.
     */
    public static final String DECLARESTATUS = "declarestatus";
    public static final String PAYSTATUS = "paystatus";

    private static final Log logger = LogFactory.getLog(CloudccMessageSendServiceImpl.class);

    @Override
    public ApiResult sendMessage(SBMessageBaseVo messageBaseVo) {
        // Starts empty and is replaced by whatever the query or tryDeclare returns. It is returned
        // empty when a query-only message finds no request and no stale "declaring" record.
        ApiResult result = new ApiResult();
        // Collects the message stored with the status update; it is handed to tryDeclare so both
        // write into the same buffer.
        StringBuilder failedLog = new StringBuilder();
        try {
            // A Boolean is unboxed by the else-if below. A null flag there raises an exception,
            // which the catch block turns into a failed declaration.
            Boolean isQuery = messageBaseVo.getQuery();
            logger.info("是否仅查询"+isQuery);
            logger.info("cloudcc申报第一步,查询状态" + messageBaseVo.getNsrsbh());
            // A request stored under status "1" means a declaration was already submitted, so the
            // remote task is polled instead of submitting again.
            DynamicObject requestObj = TsateRequestInfoBusiness.getSzyhRequestBySbbIdAndStatus(messageBaseVo.getBusinessId(), "1");
            if (requestObj != null){
                String requestId =requestObj.getString("requestid");
                result = CloudccDirectDeclareService.queryTaskStatus(messageBaseVo, requestId, "directdeclare");
                logger.info("cloudcc 申报状态返回" + JsonUtil.toJson(result));
                // Code "4" marks the declaration as declared and copies the returned data onto the
                // request record with status "2".
                if (StringUtils.equals("4", result.getErrorCode())) {
                    logger.info("cloudcc申报第三步,状态为已申报，更新申报状态为已申报" + messageBaseVo.getNsrsbh());
                    failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]), messageBaseVo.getNsrsbh()))
                        .append(result.getMessage());
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), DECLARESTATUS, "declared", "2", failedLog);
                    ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()), "2");
                } else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
                    // 失败
                    logger.info("cloudcc 申报失败" + JsonUtil.toJson(result));
                    // The error code is overwritten with FAIL, so callers no longer see the remote
                    // "3" or other code. Codes other than "4" and "3" on a successful result fall
                    // through both branches, and the query result is returned with nothing
                    // written.
                    result.setErrorCode(ErrorCode.FAIL.getCode());
                    result.setSuccess(false);
                    failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]), messageBaseVo.getNsrsbh()))
                        .append(result.getMessage());
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
                    ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()), "3");
                }
            }else if(isQuery){
                // Throws on a non-numeric business id, which the catch block reports as a failed
                // declaration.
                DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(messageBaseVo.getBusinessId()), "tcvat_nsrxx");
                if(declare!= null && "declaring".equals(declare.getString(DECLARESTATUS))){
                    logger.info("cloudcc无申报记录，继续申报" + messageBaseVo.getNsrsbh());
                    //申报中超过五分钟则重新申报
                    long minutes = Duration.between(declare.getDate("sbrq").toInstant(), Instant.now()).toMinutes();
                    // toMinutes truncates. With sbrq 10:00, a check at 10:05:59 gives 5 and waits,
                    // while one at 10:06 gives 6 and resubmits.
                    if(minutes > 5){
                        result = tryDeclare(messageBaseVo, failedLog);
                    }

                }
            }else{
                // Not query-only and no submitted request: submit a new declaration.
                result = tryDeclare(messageBaseVo, failedLog);

            }
        } catch (Exception e) {
            logger.error("处理失败：" + e);
            logger.error("处理失败：" + e.getMessage());
            // The result may already hold a query or declare response. Only its error code and
            // message are replaced; its success flag is left as it was.
            String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败：%2$s", "CloudccMessageSendServiceImpl_7", "taxc-tsate-mservice", new Object[0]), messageBaseVo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
            // Looked up again because the record from the try block is out of scope. Its id
            // receives the result data and status "3" when it exists.
            DynamicObject requestObj = TsateRequestInfoBusiness.getSzyhRequestBySbbIdAndStatus(messageBaseVo.getBusinessId(), "1");
            if (requestObj != null) {
                ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()), "3");
            }

        }
        return result;
    }

    /**
     * Submits the declaration, then maps the answer exactly as sendMessage maps a poll. The
     * request lookup runs after the declare call, so it sees the records present at that point.
     * When no record is found, only the declaration field is updated.
     */
    private ApiResult tryDeclare(SBMessageBaseVo messageBaseVo, StringBuilder failedLog) {
        ApiResult result = CloudccDirectDeclareService.declare(messageBaseVo);
        DynamicObject requestObj = TsateRequestInfoBusiness.getSzyhRequestBySbbIdAndStatus(messageBaseVo.getBusinessId(), "1");
        // A successful result with a code other than "4" or "3" writes nothing and is returned
        // unchanged.
        if (result.getSuccess()) {
            if (StringUtils.equals("4", result.getErrorCode())) {
                logger.info("cloudcc申报第四步,状态为已申报，更新申报状态为已申报" + messageBaseVo.getNsrsbh());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), DECLARESTATUS, "declared", "2", failedLog);
                if (requestObj != null) {
                    ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()), "2");
                }
            } else if (StringUtils.equals("3", result.getErrorCode())) {
                logger.info("cloudcc申报第四步,状态为申报失败，更新申报状态为申报失败" + messageBaseVo.getNsrsbh());
                failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]), messageBaseVo.getNsrsbh()))
                    .append(result.getMessage());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
                if (requestObj != null) {
                    ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()), "3");
                }
            }
        } else {
            // An unsuccessful submit always ends as FAIL with state "declarefailed", whatever code
            // the service gave.
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]), messageBaseVo.getNsrsbh()))
                    .append(result.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
            if (requestObj != null) {
                ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()), "3");
            }
        }
        return result;
    }

    @Override
    public ApiResult paymentRequest(SBMessageBaseVo messageBaseVo) {
        // Same shape as sendMessage. Here a found request is polled under "fastpay", and a
        // query-only message never submits a payment.
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            logger.info("cloudcc扣款第一步,查询状态" + messageBaseVo.getNsrsbh());
            Boolean isQuery = messageBaseVo.getQuery();
            logger.info("是否仅查询"+isQuery);
            // Payment works from the request stored under status "2", and its requestid is reused
            // for any new payment.
            DynamicObject requestObj = TsateRequestInfoBusiness.getSzyhRequestBySbbIdAndStatus(messageBaseVo.getBusinessId(), "2");
            if (requestObj != null) {
                String requestId =requestObj.getString("requestid");
                result = CloudccDirectDeclareService.queryTaskStatus(messageBaseVo, requestId, "fastpay");
                logger.info("扣款状态返回" + JsonUtil.toJson(result));
                if (StringUtils.equals("4", result.getErrorCode())) {
                    //扣款成功
                    logger.info("cloudcc 扣款第二步,状态为扣款成功，更新扣款状态" + messageBaseVo.getNsrsbh());
                    // Only the payment field is written here. The request record is left
                    // unchanged, unlike the declaration flow.
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), PAYSTATUS, "paid", "2", failedLog);
                } else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
                    logger.info("缴款失败" + JsonUtil.toJson(result));
                    // A query-only message records the failure. Otherwise the payment is submitted
                    // again with the same request id, and tryPay decides the final state.
                    if(isQuery){
                        logger.info("缴款失败-仅查询" + JsonUtil.toJson(result));
                        result.setErrorCode(ErrorCode.FAIL.getCode());
                        result.setSuccess(false);
                        failedLog.append(ResManager.loadKDString("纳税人识别号：%1$s 缴款失败：%2$s","CloudccMessageSendServiceImpl_3","taxc-tsate-mservice", new Object[]{messageBaseVo.getNsrsbh(), result.getMessage()}));
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
                    }else{
                        logger.info("cloudcc扣款第二步,缴款状态为缴款失败，重新缴款" + messageBaseVo.getNsrsbh());
                        result = tryPay(messageBaseVo, failedLog, requestId);
                    }
                } else if (StringUtils.equals("1", result.getErrorCode())) {
                    if(!isQuery){
                        // 重新缴款
                        logger.info("cloudcc扣款第二步,缴款状态为未缴款，重新缴款" + messageBaseVo.getNsrsbh());
                        result = tryPay(messageBaseVo, failedLog, requestId);
                    }
                }
            } else {
                // Without a request stored under status "2" there is nothing to pay against, so
                // the payment is marked failed.
                result.setErrorCode(ErrorCode.FAIL.getCode());
                result.setSuccess(false);
                failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s无申报记录", "CloudccMessageSendServiceImpl_8", "taxc-tsate-mservice", new Object[0]), messageBaseVo.getNsrsbh()));
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
            }
        } catch (Exception e) {
            // Unlike the other handlers, the exception is not logged here. It is only recorded in
            // the message and the payment state.
            String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败：%2$s", "CloudccMessageSendServiceImpl_7", "taxc-tsate-mservice", new Object[0]), messageBaseVo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
        }
        return result;
    }

    /**
     * 发起缴款并按结果更新缴款状态
     */
    private ApiResult tryPay(SBMessageBaseVo messageBaseVo, StringBuilder failedLog, String requestId) {
        // Uses the caller's request id. The result's success flag and error code pick the payment
        // state, and the request record is never touched. Successful codes other than "4" and "3"
        // leave the state unchanged.
        ApiResult result = CloudccDirectDeclareService.pay(requestId, messageBaseVo);
        if (result.getSuccess()) {
            if (StringUtils.equals("4", result.getErrorCode())) {
                //扣款成功
                logger.info("cloudcc扣款第三步,状态为无需扣款或扣款成功，更新扣款状态" + messageBaseVo.getNsrsbh());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), PAYSTATUS, "paid", "2", failedLog);
            } else if (StringUtils.equals("3", result.getErrorCode())) {
                logger.info("cloudcc扣款第三步,缴款状态为缴款失败，更新缴款状态为缴款失败" + messageBaseVo.getNsrsbh());
                failedLog.append(ResManager.loadKDString("纳税人识别号：%1$s 缴款失败：%2$s","CloudccMessageSendServiceImpl_3","taxc-tsate-mservice", new Object[]{messageBaseVo.getNsrsbh(), result.getMessage()}));
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
            }
        } else {
            // The service's own error code is replaced by FAIL before returning.
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]), messageBaseVo.getNsrsbh()))
                    .append(result.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
        }
        return result;
    }

    @Override
    public ApiResult verify(SBMessageBaseVo messageBaseVo) {
        // No supplier call is made. Status "3" is written to the log record named by the message
        // id, and the empty result is returned.
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            DirectDeclareLogUtils.updateStatus(messageBaseVo.getId(), "3", failedLog);
        } catch (Exception e) {
            logger.error("处理失败：" + e);
            logger.error("处理失败：" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败：%2$s", "CloudccMessageSendServiceImpl_7", "taxc-tsate-mservice", new Object[0]), messageBaseVo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            // Repeats the same update with the error message. If it throws again, the exception
            // leaves the method.
            DirectDeclareLogUtils.updateStatus(messageBaseVo.getId(), "3", failedLog);
        }
        return result;
    }

    @Override
    public ApiResult screenshot(SBMessageBaseVo messageBaseVo) {
        // Same behaviour as verify: only the log record's status is set to "3".
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            DirectDeclareLogUtils.updateStatus(messageBaseVo.getId(), "3", failedLog);
        } catch (Exception e) {
            logger.error("处理失败：" + e);
            logger.error("处理失败：" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败：%2$s", "CloudccMessageSendServiceImpl_7", "taxc-tsate-mservice", new Object[0]), messageBaseVo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateStatus(messageBaseVo.getId(), "3", failedLog);
        }
        return result;
    }

    @Override
    public ApiResult downloadVoucher(SBMessageBaseVo messageBaseVo) {
       //下载凭证使用 SZYH 的服务
        MessageSendService szyhService = SupplierDeclareServiceEnum.getServiceBySupplier(SupplierEnum.SZYH);
        // The message is passed on as is, and the SZYH service alone decides the result.
        return szyhService.downloadVoucher(messageBaseVo);
    }

    @Override
    public ApiResult refresh(SBMessageBaseVo messageBaseVo) {
        // Polls once and maps the outcome without ever submitting. The message name picks both the
        // task type sent to queryTaskStatus and the field written.
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            // A payment refresh polls the declared request (status "2") that the payment reuses; any
            // other name polls the status "1" request. The name also decides which field gets written.
            DynamicObject requestObj = TsateRequestInfoBusiness.getSzyhRequestBySbbIdAndStatus(messageBaseVo.getBusinessId(), "fastpay".equals(messageBaseVo.getName()) ? "2" : "1");
            if (requestObj != null){
                String requestId =requestObj.getString("requestid");
                // The message name is passed through as the task type, so names other than
                // "directdeclare" and "fastpay" are still polled but write nothing below.
                result = CloudccDirectDeclareService.queryTaskStatus(messageBaseVo, requestId, messageBaseVo.getName());
                logger.info("cloudcc 申报状态返回" + JsonUtil.toJson(result));
                if (StringUtils.equals("4", result.getErrorCode())) {
                    // The text is appended before the name check, so with another name it is built
                    // and then dropped.
                    failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]), messageBaseVo.getNsrsbh()))
                            .append(result.getMessage());
                    // Only a declaration refresh copies the result data onto the request record. A
                    // payment refresh writes just the payment field.
                    if("directdeclare".equals(messageBaseVo.getName())){
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), DECLARESTATUS, "declared", "2", failedLog);
                        ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()), "2");
                    }else if("fastpay".equals(messageBaseVo.getName())){
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), PAYSTATUS, "paid", "2", failedLog);
                    }

                } else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
                    // 失败
                    logger.info("cloudcc 申报失败" + JsonUtil.toJson(result));
                    // As in sendMessage, any failure is reported as FAIL with success false, and
                    // the "3" state goes to the field chosen by the name.
                    result.setErrorCode(ErrorCode.FAIL.getCode());
                    result.setSuccess(false);
                    failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]), messageBaseVo.getNsrsbh()))
                            .append(result.getMessage());
                    if("directdeclare".equals(messageBaseVo.getName())){
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
                        ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()), "3");
                    }else if("fastpay".equals(messageBaseVo.getName())){
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
                    }
                }
            }
        }catch (Exception e){
            logger.error("处理失败：" + e);
            logger.error("处理失败：" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败：%2$s", "CloudccMessageSendServiceImpl_7", "taxc-tsate-mservice", new Object[0]), messageBaseVo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            // On an exception, a declaration refresh looks up the status "1" request again to mark
            // it "3". A payment refresh marks only the payment field, and any other name records
            // nothing.
            if("directdeclare".equals(messageBaseVo.getName())){
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
                DynamicObject requestObj = TsateRequestInfoBusiness.getSzyhRequestBySbbIdAndStatus(messageBaseVo.getBusinessId(), "1");
                if (requestObj != null) {
                    ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()), "3");
                }
            }else if("fastpay".equals(messageBaseVo.getName())){
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(messageBaseVo.getBusinessId(), messageBaseVo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
            }
        }
        return result;
    }
}
