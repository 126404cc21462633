/*
 * Drives tax declaration, payment, cancellation, voucher download, status refresh and tax-type
 * verification over the YZF channel, one SBMessageBaseVo per call. Each public operation first
 * loads the channel identity data and then runs dealCompanyInfo, which registers the taxpayer when
 * no register row exists and puts the stored authorization code on the vo as qybdid before any
 * task call. Task calls go through YzfDirectDeclareService: the deal* helpers re-send on error
 * code 001 and turn failures into code 3 results. The try* helpers and the public methods then map
 * codes 4 and 3 onto record statuses through DirectDeclareLogUtils, writing a per-call
 * StringBuilder of failure text with each update.
 */
package kd.taxc.tsate.msmessage.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msmessage.util.SbpzRecordSaveUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * yzf通道消息发送类
 */
public class YzfMessageSendServiceImpl implements MessageSendService {

    /**
     * Shared by the static helpers and the instance methods, so the static deal* methods can log
     * without an instance.
     */
    private static Log logger = LogFactory.getLog(YzfMessageSendServiceImpl.class);

    /**
     * Field name passed to DirectDeclareLogUtils for declaration status updates, and also read
     * from the tcvat_nsrxx record to decide whether a query-only or refresh run should declare
     * again.
     */
    private static final String DECLARESTATUS = "declarestatus";

    /**
     * Payment counterpart of DECLARESTATUS: written with paid or payfailed and read back as paying
     * before a query-only payment retry.
     */
    private static final String PAYSTATUS = "paystatus";

    /**
     * 申报
     *
     * @param vo
     * @return ApiResult
     */
    @Override
    public ApiResult sendMessage(SBMessageBaseVo vo) {
        // Declaration over the YZF channel: check registration, query status type 5, and declare
        // again only when the query does not already report success.
        ApiResult result = new ApiResult();
        // One buffer for the whole call. It is handed to dealCompanyInfo and the try* helpers, so
        // text they append is part of whatever log a later status update writes.
        StringBuilder failedLog = new StringBuilder();
        try {
            // Without channel identity data nothing is sent: the record is marked declarefailed
            // with 3 and the fresh ApiResult is returned with no code or message set by this
            // method.
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            if (identityData == null) {
                String msg = String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice",
                        new Object[0]), System.getProperty("line.separator"));
                failedLog.append(msg);
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                        "declarefailed", "3",
                        failedLog);
                return result;
            }
            // 第一步校验公司注册信息，不通过重新注册
            dealCompanyInfo(vo, identityData, failedLog);
            // The result of dealCompanyInfo above is not checked. A failed registration only adds
            // its message to failedLog, and the flow goes on to the status query. Because isQuery
            // is a Boolean that is unboxed in the branch below, a null value throws there and ends
            // in the catch block as declarefailed.
            Boolean isQuery = vo.getQuery();
            logger.info("是否仅查询"+isQuery);
            logger.info("yzf申报第二步,查询状态"+vo.getNsrsbh());
            // Type 5 asks for the declaration task status. dealGetStatus has already turned a
            // non-success answer into code 3 with success false, except when re-polling ends on
            // some code other than 001.
            result = dealGetStatus(vo, "5");
            logger.info("申报状态返回"+JsonUtil.toJson(result));
            // Code 4 records declared with 2 and stores any picture data. Results that are
            // successful with a code other than 4, 3 or 1 fall through both branches, so nothing
            // is written and the result is returned unchanged.
            if (StringUtils.equals("4", result.getErrorCode())) {
                /// 第二步查询状态，如果状态为申报成功则走第三步
                logger.info("yzf申报第三步,状态为已申报，更新申报状态为已申报"+vo.getNsrsbh());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                        "declared", "2", failedLog);
                dealPicxx(vo.getId(), result.getData());
            } else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode()) || StringUtils.equals("1",
                    result.getErrorCode())) {
                /// 第二步查询状态，如果状态为申报失败则执行主动申报，申报失败则流程结束，状态写为失败
                logger.info("申报失败"+JsonUtil.toJson(result));
                // In query-only mode a new declaration is sent only for a successful code 1 whose
                // nsrxx row is still declaring. Example: success true, code 1 and declarestatus
                // submitted writes nothing at all. Success false, or code 3, goes to the else
                // branch and marks the record declarefailed.
                if (isQuery) {
                    if (!StringUtils.equals("3", result.getErrorCode()) && result.getSuccess()) {
                        if (StringUtils.equals("1", result.getErrorCode())) {
                            // businessId must be a numeric string. Long.parseLong throws on
                            // anything else, and the catch block then records declarefailed.
                            DynamicObject declare =
                                    BusinessDataServiceHelper.loadSingle(Long.parseLong(vo.getBusinessId()),
                                            "tcvat_nsrxx");
                            if (declare != null && "declaring".equals(
                                    declare.getString(DECLARESTATUS))) {
                                result = tryDeclare(result, vo, identityData, failedLog);
                            }
                        }
                    } else {
                        logger.info("申报失败-仅查询"+JsonUtil.toJson(result));
                        // The status answer's message is kept, but its code is replaced with the
                        // FAIL code so callers see one failure code whatever the channel returned.
                        result.setErrorCode(ErrorCode.FAIL.getCode());
                        result.setSuccess(false);
                        failedLog.append(
                                String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1",
                                        "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()))
                                .append(System.getProperty("line.separator"))
                                .append(result.getMessage());
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                                DECLARESTATUS, "declarefailed", "3", failedLog);
                        dealPicxx(vo.getId(), result.getData());
                    }
                } else {
                    // Outside query-only mode each of the three cases (not success, code 3 or code
                    // 1) sends the declaration again. tryDeclare writes the outcome to the record.
                    logger.info("yzf申报第三步,状态为申报失败，重新申报"+vo.getNsrsbh());
                    result = tryDeclare(result, vo, identityData, failedLog);
                }
            }
        } catch (Exception e) {
            // The exception is logged twice, once through its toString and once through its
            // message alone; neither call logs the stack trace.
            logger.error("处理失败，请联系技术人员：" + e);
            logger.error("处理失败，请联系技术人员：" + e.getMessage());
            // Any exception, including those from the lookups and casts above, marks the
            // declaration failed with 3. The returned result gets the FAIL code and success false.
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            result.setMessage(
                    ResManager.loadKDString("处理失败，请联系技术人员", "YzfMessageSendServiceImpl_12", "taxc-tsate-mservice",
                            new Object[0]));
            failedLog.append(e.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                    "declarefailed", "3", failedLog);
        }
        return result;
    }

    /**
     * 扣款
     *
     * @param vo
     * @return
     */
    @Override
    public ApiResult paymentRequest(SBMessageBaseVo vo) {
        // Same layout as sendMessage, but on the payment status field. The task type is 8, the
        // retry is tryPay, and the query-only guard checks for paying.
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            // Missing identity data marks the record payfailed with 3. The log text here starts
            // with the taxpayer number, unlike the declaration path.
            if (identityData == null) {
                String msg = String.format(
                        ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice",
                                new Object[0]), vo.getNsrsbh());
                failedLog.append(msg).append(
                        String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0",
                                        "taxc-tsate-mservice", new Object[0]),
                                System.getProperty("line.separator")));
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                        "payfailed", "3", failedLog);
                return result;
            }
            // 第一步校验公司注册信息，不通过重新注册
            dealCompanyInfo(vo, identityData, failedLog);
            logger.info("yzf扣款第一步,查询状态"+vo.getNsrsbh());
            Boolean isQuery = vo.getQuery();
            logger.info("是否仅查询"+isQuery);
            // Type 8 is the payment task status, as listed in the refresh javadoc.
            result = dealGetStatus(vo, "8");
            logger.info("扣款状态返回"+JsonUtil.toJson(result));
            // Code 4 writes paid with 2 and stores picture data, with no new payment sent.
            if (StringUtils.equals("4", result.getErrorCode())) {
                logger.info("yzf扣款第二步,状态为扣款成功，更新扣款状态"+vo.getNsrsbh());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                        "paid", "2", failedLog);
                dealPicxx(vo.getId(), result.getData());
            } else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode()) || StringUtils.equals("1",
                    result.getErrorCode())) {
                /// 第二步查询状态，如果状态为扣款失败则执行主动扣款，扣款失败则流程结束，状态写为失败
                logger.info("缴款失败"+JsonUtil.toJson(result));
                // A query-only run pays again only for a successful code 1 while paystatus is
                // still paying. A failed query or code 3 marks payfailed. Other code 1 cases write
                // nothing.
                if (isQuery) {
                    if (result.getSuccess() && !StringUtils.equals("3", result.getErrorCode())) {
                        if (StringUtils.equals("1", result.getErrorCode())) {
                            DynamicObject declare =
                                    BusinessDataServiceHelper.loadSingle(Long.parseLong(vo.getBusinessId()),
                                            "tcvat_nsrxx");
                            if (declare != null && "paying".equals(
                                    declare.getString(PAYSTATUS))) {
                                result = tryPay(vo, result, failedLog, identityData);
                            }
                        }
                    } else {
                        logger.info("缴款失败-仅查询"+JsonUtil.toJson(result));
                        result.setErrorCode(ErrorCode.FAIL.getCode());
                        result.setSuccess(false);
                        // The format takes three arguments: the taxpayer number, a line separator
                        // and the channel message.
                        String msg =
                                String.format(ResManager.loadKDString("纳税人识别号：%1$s %2$s缴款失败：%3$s", "YzfMessageSendServiceImpl_3",
                                                "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(),
                                        System.getProperty("line.separator"), result.getMessage());
                        failedLog.append(msg);
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                                "payfailed", "3", failedLog);
                        dealPicxx(vo.getId(), result.getData());
                    }
                } else {
                    // Unlike the query-only path, a non-query run retries payment for any of the
                    // three triggering outcomes without reading the nsrxx record.
                    result = tryPay(vo, result, failedLog, identityData);
                }
            }
        } catch (Exception e) {
            logger.error("处理失败，请联系技术人员：" + e);
            logger.error("处理失败，请联系技术人员：" + e.getMessage());
            // The taxpayer number and exception message end up both in the returned message and in
            // the payfailed log.
            String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败，请联系技术人员：%2$s",
                    "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(),
                    e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                    "payfailed", "3", failedLog);
        }
        return result;
    }

    /**
     * 校验企业注册信息
     *
     * @param vo
     * @return
     */
    @Override
    public ApiResult verify(SBMessageBaseVo vo) {
        // Only checks or updates the registration; no declaration record status is written on any
        // path in this method.
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            // Here the missing-configuration case reports success false with the message, instead
            // of updating a record as the task methods do.
            if (identityData == null) {
                String msg = String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice",
                        new Object[0]), System.getProperty("line.separator"));
                failedLog.append(msg);
                result.setSuccess(false);
                result.setMessage(failedLog.toString());
                return result;
            }
            // The returned result is whatever dealCompanyInfo produced. That is the addCompany
            // result for a new registration, the modifyCompany result when the register row exists
            // and the vo name is verify, and otherwise a fresh ApiResult.
            result = dealCompanyInfo(vo, identityData, failedLog);
        } catch (Exception e) {
            logger.error("处理失败，请联系技术人员：" + e);
            logger.error("处理失败，请联系技术人员：" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败，请联系技术人员：%2$s",
                    "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(),
                    e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            result.setMessage(message);
            failedLog.append(message);
        }
        return result;
    }

    /**
     * The YZF channel gives no screenshot here; this method returns null, and callers receive that
     * null as the result.
     */
    @Override
    public ApiResult screenshot(SBMessageBaseVo vo) {
        return null;
    }

    /**
     * 下载完税凭证
     *
     * @param vo
     * @return
     */
    @Override
    public ApiResult downloadVoucher(SBMessageBaseVo vo) {
        // Writes only the record execution status through updateStatus, not the declaration or
        // payment fields.
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            if (identityData == null) {
                String msg = String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice",
                        new Object[0]), System.getProperty("line.separator"));
                failedLog.append(msg);
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                return result;
            }
            // 第一步校验公司注册信息，不通过重新注册
            dealCompanyInfo(vo, identityData, failedLog);
            logger.info("yzf申报凭证下载开始"+vo.getNsrsbh());
            // Starts a certificate task for the vo with the identity data. syncSbpzStatus uses
            // getCertificateTaskUrls for the same follow-up handling.
            result = YzfDirectDeclareService.addCertificateTask(vo, identityData);
            logger.info("yzf申报凭证下结束"+vo.getNsrsbh());
            logger.info("yzf申报凭证下结束"+JsonUtil.toJson(result));
            // On success, code 4 hands the data to dealAttachment, which downloads the listed
            // files. Within this branch the failure status is reached only through code 3, so
            // other codes leave the record untouched.
            if (result.getSuccess()) {
                /// 第二步根据下载结果处理附件或记录失败
                if (StringUtils.equals("4", result.getErrorCode())) {
                    logger.info("yzf下载完税凭证成功"+vo.getNsrsbh());
                    // 如果result有返回数据需要下载文件流
                    dealAttachment(vo, result, failedLog);
                } else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
                    logger.info("yzf下载完税凭证失败"+vo.getNsrsbh());
                    failedLog.append(result.getMessage());
                    DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                }
            } else {
                // A failed task call is reported with the FAIL code and marks the record 3, with
                // the taxpayer number and a line break before the channel message.
                result.setErrorCode(ErrorCode.FAIL.getCode());
                result.setSuccess(false);
                failedLog.append(
                        String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1",
                                        "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()))
                        .append(System.getProperty("line.separator"))
                        .append(result.getMessage());
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
            }
        } catch (Exception e) {
            logger.error("处理失败，请联系技术人员" + e);
            logger.error("处理失败，请联系技术人员" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败，请联系技术人员：%2$s",
                    "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(),
                    e.getMessage());
            // In this catch block only the code and message are set on the result before the
            // record is marked 3.
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }
        return result;
    }

    /**
     * 刷新状态
     * 申报状态：5
     * 缴款状态：8
     * 作废状态：11
     * 税种核定信息：2
     *
     * @param vo
     * @return
     */
    @Override
    public ApiResult refresh(SBMessageBaseVo vo) {
        // The vo name chooses what is refreshed: wspz and sbbfile re-read certificate URLs, while
        // directdeclare, fastpay, undo and sfzhdxx query task types 5, 8, 11 and 2.
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            // Without identity data only a log entry is uploaded against the record id; no status
            // field changes.
            if (identityData == null) {
                String msg = String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice",
                        new Object[0]), System.getProperty("line.separator"));
                failedLog.append(String.format(
                        ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice",
                                new Object[0]), vo.getNsrsbh())).append(msg);
                DirectDeclareLogUtils.uploadLogById(failedLog, vo.getId());
                return result;
            }
            // 第一步校验公司注册信息，不通过重新注册
            dealCompanyInfo(vo, identityData, failedLog);
            // Voucher names return early with syncSbpzStatus. That method keeps its own failure
            // buffer, so text dealCompanyInfo appended to this method's failedLog is not written
            // for these names.
            if ("wspz".equals(vo.getName()) || "sbbfile".equals(vo.getName())) {
                return syncSbpzStatus(vo);
            }
            logger.info("yzf查询状态"+vo.getNsrsbh());
            // A name that matches none of these leaves result as the fresh ApiResult, and the
            // branches below then run on its default values.
            if ("directdeclare".equals(vo.getName())) {
                result = dealGetStatus(vo, "5");
            } else if ("fastpay".equals(vo.getName())) {
                result = dealGetStatus(vo, "8");
            } else if ("undo".equals(vo.getName())) {
                result = dealGetStatus(vo, "11");
            } else if ("sfzhdxx".equals(vo.getName())) {
                result = dealGetStatus(vo, "2");
            }
            logger.info("yzf状态返回"+JsonUtil.toJson(result));
            // For code 4 the success log text is built first and then written with the status
            // update that fits the vo name.
            if (StringUtils.equals("4", result.getErrorCode())) {
                logger.info("yzf处理成功"+vo.getNsrsbh());
                failedLog.append(
                        String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1",
                                "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()))
                        .append(System.getProperty("line.separator"))
                        .append(result.getMessage());
                if ("directdeclare".equals(vo.getName())) {
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                            "declared", "2", failedLog);
                } else if ("fastpay".equals(vo.getName())) {
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                            "paid", "2", failedLog);
                } else if ("undo".equals(vo.getName())) {
                    // A confirmed cancellation calls cancelDeclare in the bdtaxr service with a
                    // one-element list holding the business id, then resets declarestatus to
                    // editing and paystatus to unpaid.
                    DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelDeclare",
                            new Object[]{Collections.singletonList(Long.valueOf(vo.getBusinessId()))});
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                            "editing", "2", failedLog);
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                            "unpaid", "2", failedLog);
                } else if ("sfzhdxx".equals(vo.getName())) { // 税种核定信息
                    logger.info("szyh下载税种核定信息成功"+vo.getNsrsbh());
                    Object data = result.getData();
                    if (data != null) {
                        // The status data is expected to be a JSON object string; a non-String
                        // value makes the cast throw, and the catch block marks the record 3.
                        Map<String, Object> dataMap = JsonUtil.fromJson((String) data, Map.class);
                        // result is replaced by the save-and-compare outcome, so the success flag
                        // checked next and the dealPicxx call after this chain both use that new
                        // result.
                        result = dealVerificationData(vo, dataMap, failedLog);
                        if (result.getSuccess()) {
                            DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
                        } else {
                            failedLog.append(result.getMessage());
                            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                        }
                    }
                }
                // Runs for every code 4 name, after the status write, with the data of the current
                // result.
                dealPicxx(vo.getId(), result.getData());
            } else if (result.getSuccess() && !StringUtils.equals("3", result.getErrorCode())) {
                if (StringUtils.equals("1", result.getErrorCode()) && "directdeclare".equals(
                        vo.getName())) {
                    DynamicObject declare =
                            BusinessDataServiceHelper.loadSingle(Long.parseLong(vo.getBusinessId()),
                                    "tcvat_nsrxx");
                    if (declare != null && "submitted".equals(
                            declare.getString(DECLARESTATUS))) {
                        // A null sbrq makes getDate(...).toInstant() throw, which the catch block
                        // turns into declarefailed for directdeclare.
                        Instant sbrq = declare.getDate("sbrq").toInstant();
                        Instant now = Instant.now();
                        // toMinutes truncates. Example: sbrq at 10:00:00 and now at 10:05:59 gives
                        // 5, so nothing happens; at 10:06:00 it gives 6 and the declaration is
                        // sent again.
                        long minutes = Duration.between(sbrq, now).toMinutes();
                        if (minutes > 5) {
                            // 申报超时并且无申报记录，重新发起申报
                            logger.info("yzf无申报记录且超时5分钟，重新发起申报"+vo.getNsrsbh());
                            result = tryDeclare(result, vo, identityData, failedLog);
                        }
                    }
                }
            } else {
                // Failed queries and code 3 are reported with the FAIL code. undo and sfzhdxx
                // names only set the record status to 3, while directdeclare and fastpay also set
                // their status field to failed.
                logger.info("yzf处理失败"+JsonUtil.toJson(result));
                result.setErrorCode(ErrorCode.FAIL.getCode());
                result.setSuccess(false);
                String msg = String.format(
                        ResManager.loadKDString("纳税人识别号：%1$s %2$s处理失败：%3$s", "YzfMessageSendServiceImpl_11",
                                "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(),
                        System.getProperty("line.separator"), result.getMessage());
                failedLog.append(msg);
                if ("directdeclare".equals(vo.getName())) {
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                            "declarefailed", "3", failedLog);
                } else if ("fastpay".equals(vo.getName())) {
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                            "payfailed", "3", failedLog);
                } else if ("undo".equals(vo.getName())
                        || "sfzhdxx".equals(vo.getName())) {
                    DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                }
                dealPicxx(vo.getId(), result.getData());
            }

        } catch (Exception e) {
            // ExceptionUtil.toString is logged here, unlike the other catch blocks, which log only
            // toString and the message.
            logger.error("处理失败，请联系技术人员：" + ExceptionUtil.toString(e));
            String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败，请联系技术人员：%2$s",
                    "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(),
                    e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            result.setMessage(message);
            failedLog.append(message);
            if ("directdeclare".equals(vo.getName())) {
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                        "declarefailed", "3", failedLog);
            } else if ("fastpay".equals(vo.getName())) {
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                        "payfailed", "3", failedLog);
            } else if ("undo".equals(vo.getName())
                    || "sfzhdxx".equals(vo.getName())) {
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
            }

        }
        return result;
    }

    @Override
    public ApiResult undo(SBMessageBaseVo vo) {
        // Cancellation writes only the record status on failure paths; declaration and payment
        // fields change only when the cancellation is confirmed.
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            if (identityData == null) {
                String msg = String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice",
                        new Object[0]), System.getProperty("line.separator"));
                failedLog.append(String.format(
                                ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice",
                                        new Object[0]), vo.getNsrsbh()))
                        .append(msg);
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                return result;
            }
            // 第一步校验公司注册信息，不通过重新注册
            dealCompanyInfo(vo, identityData, failedLog);
            logger.info("yzf税局作废第一步,查询状态"+vo.getNsrsbh());
            // isQuery is logged but does not steer this method. A failed or code 3 or code 1
            // answer always leads to tryUndo.
            Boolean isQuery = vo.getQuery();
            logger.info("是否仅查询"+isQuery);
            // Type 11 is the cancellation task status.
            result = dealGetStatus(vo, "11");
            logger.info("yzf税局作废状态返回"+JsonUtil.toJson(result));
            if (StringUtils.equals("4", result.getErrorCode())) {
                logger.info("yzfyzf税局作废第二步,状态为作废成功，更新申报状态"+vo.getNsrsbh());
                // Status code 4 means the cancellation is already recorded by the channel, so the
                // deferral-cancel call and the status reset happen without sending a new request.
                DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelDeclare",
                        new Object[]{Collections.singletonList(Long.valueOf(vo.getBusinessId()))});
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                        "editing", "2", failedLog);
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                        "unpaid", "2", failedLog);
            } else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode()) || StringUtils.equals("1",
                    result.getErrorCode())) {
                /// 第二步查询状态，如果状态为失败则执行主动作废，作废失败则流程结束，状态写为失败
                logger.info("作废失败"+JsonUtil.toJson(result));
                result = tryUndo(vo, result, failedLog, identityData);
            }
        } catch (Exception e) {
            logger.error("处理失败，请联系技术人员：" + e);
            logger.error("处理失败，请联系技术人员：" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败，请联系技术人员：%2$s",
                    "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(),
                    e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }
        return result;
    }

    @Override
    public ApiResult addSbQzsbBean(SBMessageBaseVo vo) {
        // No record status is written here, even in the catch block; errors come back only through
        // the returned result.
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            if (identityData == null) {
                String msg = String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice",
                        new Object[0]), System.getProperty("line.separator"));
                failedLog.append(msg);
                result.setSuccess(false);
                result.setMessage(failedLog.toString());
                return result;
            }
            // 第一步校验公司注册信息，不通过重新注册
            dealCompanyInfo(vo, identityData, failedLog);
            // The registration step above must run first, since it puts qybdid on the vo that this
            // call receives.
            result = YzfDirectDeclareService.addSbQzsbBean(vo);
        } catch (Exception e) {
            logger.error("处理失败，请联系技术人员：" + e);
            logger.error("处理失败，请联系技术人员：" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败，请联系技术人员：%2$s",
                    "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(),
                    e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            result.setMessage(message);
            failedLog.append(message);
        }
        return result;
    }

    @Override
    public ApiResult downloadVerification(SBMessageBaseVo vo) {
        // Only queues the download task. The verification data itself is handled later, when
        // refresh runs for the sfzhdxx name.
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            if (identityData == null) {
                String msg = String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice",
                        new Object[0]), System.getProperty("line.separator"));
                failedLog.append(msg);
                result.setSuccess(false);
                result.setMessage(failedLog.toString());
                return result;
            }
            // 第一步校验公司注册信息，不通过重新注册
            dealCompanyInfo(vo, identityData, failedLog);
            // 下发下载任务
            result = YzfDirectDeclareService.addJdxxTask(vo);
            // A successful queue leaves the record as it is; only a failed call marks it 3. The
            // taxpayer number and message are joined here with no line separator.
            if (!result.getSuccess()) {
                failedLog.append(
                                String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1",
                                        "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()))
                        .append(result.getMessage());
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
            }
        } catch (Exception e) {
            logger.error("处理失败，请联系技术人员：" + e);
            logger.error("处理失败，请联系技术人员：" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败，请联系技术人员：%2$s",
                    "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(),
                    e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }
        return result;
    }

    /**
     * 查询任务状态
     *
     * @param vo
     * @throws Exception
     */
    private static ApiResult dealGetStatus(SBMessageBaseVo vo, String type) throws Exception {
        // Asks for the task status once. Example: a first answer of 001 leads to up to four more
        // calls in the loop below, because times goes 1 to 4 before times <= 3 fails, so at most
        // five calls in all, with no wait between them.
        ApiResult result = YzfDirectDeclareService.queryTaskStatus(vo, type);
        if (!result.getSuccess()) {
            // Only error code 001 triggers re-polling. Any other failure is turned into a code 3,
            // success false result that keeps the channel's data and message.
            if (StringUtils.equals("001", result.getErrorCode())) {
                logger.info("获取状态重试任务已下发+" + result.getErrorCode() + "重试开始");
                boolean isCompleted = false;
                int times = 0;
                do {
                    times++;
                    result = YzfDirectDeclareService.queryTaskStatus(vo, type);
                    // Any code other than 001 ends the loop, whether or not the answer reports
                    // success.
                    if (!StringUtils.equals("001", result.getErrorCode())) {
                        isCompleted = true;
                    }
                } while (!isCompleted && times <= 3);
                // Still 001 after the last attempt is reported as code 3. A different failing code
                // from the loop is returned as the channel gave it, without that conversion.
                if (StringUtils.equals("001", result.getErrorCode())) {
                    result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
                }
                return result;
            }
            result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
        }
        return result;
    }

    /**
     * 尝试申报
     *
     * @param result
     * @param vo
     * @param identityData
     * @param failedLog
     * @throws Exception
     */
    private static ApiResult tryDeclare(ApiResult result, SBMessageBaseVo vo, IdentityData identityData,
                                   StringBuilder failedLog) throws Exception {
        // The declaration result is returned to the caller. Only codes 4 and 3 update the record;
        // any other code leaves it as it is.
        result = dealDeclare(vo, identityData, failedLog);
        // The incoming result parameter is overwritten by dealDeclare before this check, so only
        // the new declaration answer counts.
        if (StringUtils.equals("4", result.getErrorCode())) {
            // 申报成功，更新申报状态为已申报
            logger.info("yzf申报第四步,状态为已申报，更新申报状态为已申报"+vo.getNsrsbh());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                    "declared", "2", failedLog);
            // Stores imageUrlList and forceCodeList from the declaration answer against the
            // record.
            dealPicxx(vo.getId(), result.getData());
        } else if (StringUtils.equals("3", result.getErrorCode())) {
            // 申报失败，流程结束，状态写为失败
            logger.info("yzf申报第四步,状态为申报失败，更新申报状态为申报失败"+vo.getNsrsbh());
            // The taxpayer number and channel message go into the log written with declarefailed.
            failedLog.append(
                            String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1",
                                    "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()))
                    .append(System.getProperty("line.separator"))
                    .append(result.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                    "declarefailed", "3", failedLog);
            dealPicxx(vo.getId(), result.getData());
        }
        return result;
    }

    /**
     * 尝试申报
     *
     * @param vo
     * @param identityData
     * @param failedLog
     * @throws Exception
     */
    private static ApiResult dealDeclare(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog)
            throws Exception {
        // Same re-send pattern as dealGetStatus. An answer of 001 leads to up to four more declare
        // calls, and a final 001 becomes a code 3 failure.
        ApiResult result = YzfDirectDeclareService.declare(vo);
        if (!result.getSuccess()) {
            if (StringUtils.equals("001", result.getErrorCode())) {
                logger.info("申报重试任务已下发+" + result.getErrorCode() + "重试开始");
                boolean isCompleted = false;
                int times = 0;
                do {
                    times++;
                    result = YzfDirectDeclareService.declare(vo);
                    if (!StringUtils.equals("001", result.getErrorCode())) {
                        isCompleted = true;
                    }
                } while (!isCompleted && times <= 3);

                if (StringUtils.equals("001", result.getErrorCode())) {
                    result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
                }
                return result;
            }
            result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
        }
        return result;
    }

    /**
     * 公司注册
     *
     * @param vo
     * @param identityData
     * @param failedLog
     * @return
     */
    private static ApiResult dealCompanyInfo(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) {
        // Looks up the YZF registration by taxpayer number and channel code. Its authorizationcode
        // becomes vo.qybdid, which later channel calls on the same vo receive.
        DynamicObject registerObj = BusinessDataServiceHelper.loadSingle(
                "tsate_declare_register", "id,authorizationcode",
                new QFilter[]{new QFilter("nsrsbh", "=", vo.getNsrsbh()).and(
                        new QFilter("channel", "=", SupplierEnum.YZF.getCode()))});
        ApiResult result = new ApiResult();
        // With no registration the company is added first. If that fails, its message is appended,
        // nothing is saved, and qybdid is left as it was on the vo.
        if (registerObj == null) {
            result = YzfDirectDeclareService.addCompany(identityData, vo);
            if (!result.getSuccess()) {
                failedLog.append(result.getMessage());
                return result;
            }
            registerObj = BusinessDataServiceHelper.newDynamicObject("tsate_declare_register");
            DynamicObject channelObj = BusinessDataServiceHelper.loadSingle("tsate_channel",
                    "id,number", new QFilter[]{
                            new QFilter("number", "=",
                                    SupplierEnum.YZF.getCode())});
            // channel and declarechannel are set only when a tsate_channel row with the YZF number
            // exists; otherwise the saved register has neither.
            if (channelObj != null) {
                registerObj.set("channel", SupplierEnum.YZF.getCode());
                registerObj.set("declarechannel", channelObj.getLong("id"));
            }
            registerObj.set("nsrsbh", vo.getNsrsbh());
            // String.valueOf turns the addCompany data into text, so null data is stored as the
            // string null.
            registerObj.set("authorizationcode", String.valueOf(result.getData()));
            String qyId = registerObj.getString("authorizationcode");
            vo.setQybdid(String.valueOf(qyId));
            // Saving the register means the next call for this taxpayer takes the else branch and
            // does not add the company again.
            SaveServiceHelper.save(new DynamicObject[]{registerObj});
        } else {
            String qyId = registerObj.getString("authorizationcode");
            vo.setQybdid(String.valueOf(qyId));
            // An existing registration is modified only for the verify name; every other operation
            // just reuses the stored authorization code.
            if ("verify".equals(vo.getName())) {
                result = YzfDirectDeclareService.modifyCompany(vo, identityData);
            }
        }
        return result;
    }

    /**
     * 尝试扣款
     *
     * @param vo
     * @param result
     * @param failedLog
     * @param identityData
     * @return
     * @throws Exception
     */
    private ApiResult tryPay(SBMessageBaseVo vo, ApiResult result, StringBuilder failedLog, IdentityData identityData)
            throws Exception {
        // The incoming result parameter is not read; it is overwritten by dealPay.
        logger.info("yzf扣款第二步,缴款状态为缴款失败，重新缴款"+vo.getNsrsbh());
        // The payment result is returned to the caller. Codes other than 4 and 3 write nothing.
        result = dealPay(vo, identityData, failedLog);
        // Code 4 writes paid with 2 and stores any picture data from the payment answer.
        if (StringUtils.equals("4", result.getErrorCode())) {
            // 扣款成功，更新扣款状态
            logger.info("yzf扣款第三步,状态为无需扣款或扣款成功，更新扣款状态"+vo.getNsrsbh());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                    "paid", "2", failedLog);
            dealPicxx(vo.getId(), result.getData());
        } else if (StringUtils.equals("3", result.getErrorCode())) {
            // 扣款失败，流程结束，状态写为失败
            logger.info("yzf扣款第三步,缴款状态为缴款失败，更新缴款状态为缴款失败"+vo.getNsrsbh());
            // The message uses the same three-argument format as the query-only payment failure in
            // paymentRequest.
            String msg = String.format(ResManager.loadKDString("纳税人识别号：%1$s %2$s缴款失败：%3$s", "YzfMessageSendServiceImpl_3",
                            "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(),
                    System.getProperty("line.separator"), result.getMessage());
            failedLog.append(msg);
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                    "payfailed", "3", failedLog);
            dealPicxx(vo.getId(), result.getData());
        }
        return result;
    }

    /**
     * 尝试作废
     *
     * @param vo
     * @param result
     * @param failedLog
     * @param identityData
     * @return
     * @throws Exception
     */
    private ApiResult tryUndo(SBMessageBaseVo vo, ApiResult result, StringBuilder failedLog, IdentityData identityData)
            throws Exception {
        logger.info("yzf作废第二步,作废状态为失败，重新作废"+vo.getNsrsbh());
        // The incoming result parameter is overwritten, so only the new cancellation answer
        // decides the branch.
        result = dealUndo(vo, identityData, failedLog);
        // Code 4 resets declarestatus to editing and paystatus to unpaid; this branch makes no
        // cancelDeclare call.
        if (StringUtils.equals("4", result.getErrorCode())) {
            // 作废成功，更新申报和缴款状态
            logger.info("yzf作废第三步,状态作废成功，更新申报状态"+vo.getNsrsbh());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                    "editing", "2", failedLog);
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                    "unpaid", "2", failedLog);
        } else if (StringUtils.equals("3", result.getErrorCode())) {
            // 作废失败，流程结束，状态写为失败
            logger.info("yzf作废第三步,状态为作废失败"+vo.getNsrsbh());
            // A failed cancellation sets only the record status to 3 through updateStatus; the
            // declaration and payment fields keep their values. Codes other than 4 and 3 write
            // nothing.
            String msg = String.format(ResManager.loadKDString("纳税人识别号：%1$s作废失败：%2$s %3$s", "YzfMessageSendServiceImpl_17",
                            "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(),
                    System.getProperty("line.separator"), result.getMessage());
            failedLog.append(msg);
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }
        return result;
    }

    /**
     * 尝试扣款
     *
     * @param vo
     * @param identityData
     * @param failedLog
     * @throws Exception
     */
    private static ApiResult dealPay(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog)
            throws Exception {
        // Up to four extra pay calls follow a 001 answer. A last 001 becomes code 3, and any other
        // first failure is converted to code 3 at once.
        ApiResult result = YzfDirectDeclareService.pay(vo);
        if (!result.getSuccess()) {
            if (StringUtils.equals("001", result.getErrorCode())) {
                logger.info("缴款重试任务已下发+" + result.getErrorCode() + "重试开始");
                boolean isCompleted = false;
                int times = 0;
                do {
                    times++;
                    result = YzfDirectDeclareService.pay(vo);
                    if (!StringUtils.equals("001", result.getErrorCode())) {
                        isCompleted = true;
                    }
                } while (!isCompleted && times <= 3);
                if (StringUtils.equals("001", result.getErrorCode())) {
                    result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
                }
                return result;
            }
            result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
        }
        return result;
    }

    /**
     * 尝试作废
     *
     * @param vo
     * @param identityData
     * @param failedLog
     * @throws Exception
     */
    private static ApiResult dealUndo(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog)
            throws Exception {
        // Same retry rule for cancellation: a 001 answer leads to up to four more undo calls, with
        // the same code 3 conversion afterwards.
        ApiResult result = YzfDirectDeclareService.undo(vo);
        if (!result.getSuccess()) {
            if (StringUtils.equals("001", result.getErrorCode())) {
                logger.info("缴款重试任务已下发+" + result.getErrorCode() + "重试开始");
                boolean isCompleted = false;
                int times = 0;
                do {
                    times++;
                    result = YzfDirectDeclareService.undo(vo);
                    if (!StringUtils.equals("001", result.getErrorCode())) {
                        isCompleted = true;
                    }
                } while (!isCompleted && times <= 3);
                if (StringUtils.equals("001", result.getErrorCode())) {
                    result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
                }
                return result;
            }
            result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
        }
        return result;
    }

    /**
     * Expects result data to be a JSON array of objects with url and typeDesc. Each URL is opened
     * as a stream, and all streams are passed together to SbpzRecordSaveUtils.saveRecordBatch.
     */
    private static void dealAttachment(SBMessageBaseVo vo, ApiResult result, StringBuilder failedLog) throws Exception {
        InputStream in = null;
        // Each stream is added as soon as it opens, so the finally block can close every one of
        // them. That close runs right after saveRecordBatch returns, so the streams must be read
        // within that call.
        List<InputStream> opened = new ArrayList<>();
        // Pads the per-file counter to three digits. Example: pzTypeName X, idx 1 and typeDesc pdf
        // give the file name X-001.pdf.
        DecimalFormat format = new DecimalFormat("000");
        try {
            if (result.getSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                List<Map<String, String>> screenUrlList =
                        JsonUtil.fromJson(String.valueOf(result.getData()), List.class);
                if (EmptyCheckUtils.isNotEmpty(screenUrlList)) {
                    DynamicObject recordObj =
                            BusinessDataServiceHelper.loadSingle(vo.getId(), "tsate_declare_record");
                    // Files are fetched only while the record's executestatus is 1; any other
                    // value skips the download and writes nothing. A missing record throws and is
                    // handled by the catch block below.
                    if (StringUtils.equals(recordObj.getString("executestatus"),
                            "1")) {
                        // The organisation is found by unified social credit code. A missing row
                        // or org reference throws and ends in the catch block, which marks the
                        // record 3.
                        DynamicObject org =
                                BusinessDataServiceHelper.loadSingle("bastax_taxorg",
                                        "org", new QFilter[]{
                                                new QFilter("unifiedsocialcode", "=",
                                                        vo.getNsrsbh())});
                        String orgName = ((DynamicObject) org.get("org")).getString("name");
                        List<Map<String, Object>> files = new ArrayList<>(screenUrlList.size());
                        int idx = 1;
                        for (Map<String,String> screenUrlMap:screenUrlList) {
                            Map<String, Object> fileMap = new HashMap<>(16);
                            String imgUrl = dealWithGatewayUrl(screenUrlMap.get("url"));
                            URL url = new URL(imgUrl);
                            // The common configuration is read again for every URL; kd_file_proxy
                            // switches the download to an HTTP proxy.
                            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
                            String proxyUrl = configMap.get("kd_file_proxy");
                            if (StringUtils.isNotEmpty(proxyUrl)) {
                                // The proxy value must have the form host:port. Example:
                                // proxyhost:3128 splits into two parts. A value without a colon
                                // throws KDBizException, parts beyond the second are ignored, and
                                // a non-numeric port makes parseInt throw; each failure is caught
                                // below.
                                String[] values = proxyUrl.trim().split(":");
                                if (values.length < 2) {
                                    throw new KDBizException(ResManager.loadKDString("代理配置格式错误", "YzfMessageSendServiceImpl_24",
                                            "taxc-tsate-mservice", new Object[0]));
                                }
                                Proxy proxy =
                                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress(values[0], Integer.parseInt(values[1])));
                                in = url.openConnection(proxy).getInputStream();
                            } else {
                                in = url.openStream();
                            }
                            opened.add(in);
                            StringBuilder sb = new StringBuilder(vo.getPzTypeName());
                            sb.append("-").append(format.format(idx));
                            sb.append(".").append(screenUrlMap.get("typeDesc"));
                            fileMap.put("inputstream",in);
                            fileMap.put("orgName",orgName);
                            fileMap.put("filename",sb.toString());
                            files.add(fileMap);
                            idx++;
                        }
                        // A non-empty URL list always yields files, so this guard only matters if
                        // the list builds no entries.
                        if (CollectionUtils.isNotEmpty(files)) {
                            SbpzRecordSaveUtils.saveRecordBatch(vo, files, failedLog);
                        }
                    }
                } else {
                    // An empty URL list marks the record 3 with a no-attachment message. Empty
                    // result data, on the other hand, skips the whole block and writes nothing.
                    String msg = String.format(ResManager.loadKDString("纳税人识别号：%1$s %2$s 暂无附件截图",
                                    "YzfMessageSendServiceImpl_8", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(),
                            System.getProperty("line.separator"));
                    failedLog.append(msg);
                    DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a lookup, a URL, a proxy or the save, marks the record 3 and is
            // not rethrown. The caller's result stays as it was.
            logger.error("，请联系技术人员", e);
            String msg = String.format(ResManager.loadKDString("纳税人识别号：%s处理附件异常，请联系技术人员",
                    "YzfMessageSendServiceImpl_15", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh());
            failedLog.append(msg);
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        } finally {
            // Every stream opened is closed, also those of earlier URLs when a later one fails.
            // No stream opened (nothing to download) is no failure.
            for (InputStream stream : opened) {
                try {
                    stream.close();
                } catch (IOException e) {
                    logger.error("关闭流异常", e);
                    String msg = String.format(ResManager.loadKDString("纳税人识别号：%s系统异常，请联系技术人员。",
                                    "YzfMessageSendServiceImpl_16", "taxc-tsate-mservice", new Object[0]),
                            vo.getNsrsbh());
                    failedLog.append(msg);
                    DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                }
            }
        }
    }

    /**
     * Expects the task data to be a JSON object string; a non-String value throws
     * ClassCastException to the caller. Only non-empty imageUrlList and forceCodeList are copied,
     * and the map is handed on even when both are absent and it is empty.
     */
    private static void dealPicxx(Long recordId, Object result) {
        if (result != null && EmptyCheckUtils.isNotEmpty(result)) {
            Map<String, Object> returnMap = JsonUtil.fromJson((String) result, Map.class);
            if (returnMap != null) {
                Object imageUrlList = returnMap.get("imageUrlList");
                Object forceCodeList = returnMap.get("forceCodeList");
                Map<String, Object> dataMap = new HashMap<>();
                if (EmptyCheckUtils.isNotEmpty(imageUrlList)) {
                    dataMap.put("imageUrlList", imageUrlList);
                }
                if (EmptyCheckUtils.isNotEmpty(forceCodeList)) {
                    dataMap.put("forceCodeList", forceCodeList);
                }
                DirectDeclareLogUtils.dealPicxx(dataMap, recordId);
            }
        }
    }

    /**
     * Uses its own log buffer. getCertificateTaskUrls is called without the identity data, and the
     * result is handled exactly as in downloadVoucher.
     */
    private ApiResult syncSbpzStatus(SBMessageBaseVo vo) throws Exception {
        StringBuilder failedLog = new StringBuilder();
        ApiResult result = YzfDirectDeclareService.getCertificateTaskUrls(vo);
        if (result.getSuccess()) {
            // Code 4 downloads the files. Within this success branch only code 3 marks the record
            // failed.
            if (StringUtils.equals("4", result.getErrorCode())) {
                logger.info("tsate定时任务 yzf下载完税凭证成功"+vo.getNsrsbh());
                // 如果result有返回数据需要下载文件流
                dealAttachment(vo, result, failedLog);
            } else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
                logger.info("tsate定时任务 yzf下载完税凭证失败"+vo.getNsrsbh());
                failedLog.append(result.getMessage());
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
            }
        } else {
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1",
                            "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()))
                    .append(System.getProperty("line.separator"))
                    .append(result.getMessage());
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }
        return result;
    }

    /**
     * 处理税种核定信息
     */
    private ApiResult dealVerificationData(SBMessageBaseVo vo, Map<String, Object> map,
                                           StringBuilder failedLog) throws MessageException {
        // Wraps the verification data in a MessageSend so MessageService can build the history
        // data as an XML string for the taxpayer.
        MessageSend send = new MessageSend();
        send.setMsgtype("verification");
        send.setBusinessid(vo.getBusinessId());
        send.setBusinesstype("verification");
        send.setNsrType(vo.getType());
        send.setNodetype(vo.getSbdq());
        send.setSupplier(SupplierEnum.YZF.getName());
        String sfzhdData = MessageService.collectionHistoryData(send, map, vo.getNsrsbh());
        // Only the Root element is kept. If it is missing, sfzhdMap is null and dealSfzhdxxObj
        // reports the empty-data failure with code 3.
        Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(sfzhdData);
        Map<String, Object> sfzhdMap = (Map) sbbDataRootMap.get("Root");
        return dealSfzhdxxObj(sfzhdMap, vo, failedLog);
    }

    /**
     * Saves the tax-type card through the tctb TaxtypeCardService and, when the save succeeds,
     * runs its compare with isAuto set to 1. Success returns a code 4, true result; every failure
     * returns code 3 with the whole accumulated failedLog as the message.
     */
    private ApiResult dealSfzhdxxObj(Map<String, Object> sfzhdMap, SBMessageBaseVo vo, StringBuilder failedLog) {
        ApiResult apiResult;
        if (sfzhdMap != null && sfzhdMap.size() > 0) {
            Map<String, Object> saveMap = new HashMap<>();
            // vo.getOrg must hold a numeric id; Long.valueOf throws otherwise, and the exception
            // goes to the caller.
            saveMap.put("orgId", Long.valueOf(vo.getOrg()));
            logger.info("保存税种核定信息任务开始" + vo.getNsrsbh());
            String response =
                    (String) DispatchServiceHelper.invokeBizService("taxc", "tctb",
                            "TaxtypeCardService",
                            "save",
                            new Object[]{SerializationUtils.toJsonString(sfzhdMap),
                                    SerializationUtils.toJsonString(saveMap)});
            logger.info("下载税种核定信息任务完成" + response);
            if (EmptyCheckUtils.isNotEmpty(response)) {
                // The save response is a JSON RequestResult. Its data, serialized again, is the
                // input for the compare call, whose own response is not read.
                RequestResult result = SerializationUtils.fromJsonString(response, RequestResult.class);
                if (result.getSuccess()) {
                    Map<String, String> extensionParams = new HashMap<>();
                    extensionParams.put("isAuto", "1");
                    logger.info("开始进行差异比对----" + vo.getNsrsbh());
                    DispatchServiceHelper.invokeBizService("taxc", "tctb",
                            "TaxtypeCardService",
                            "compare",
                            new Object[]{SerializationUtils.toJsonString(result.getData()),
                                    SerializationUtils.toJsonString(extensionParams)});
                    logger.info("结束差异比对----" + vo.getNsrsbh());
                    apiResult = CustomApiResult.dealResponse(null, null, "4", true);
                } else {
                    failedLog.append(ResManager.loadKDString("下载税种核定信息任务保存失败",
                            "YzfMessageSendServiceImpl_20", "taxc-tsate-mservice", new Object[0]));
                    apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
                }
            } else {
                failedLog.append(ResManager.loadKDString("下载税种核定信息任务保存返回为空",
                        "YzfMessageSendServiceImpl_21", "taxc-tsate-mservice", new Object[0]));
                apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
            }
        } else {
            failedLog.append(ResManager.loadKDString("下载税种核定信息数据返回为空",
                    "YzfMessageSendServiceImpl_22", "taxc-tsate-mservice", new Object[0]));
            apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
        }
        return apiResult;
    }

    /**
     * Rewrites a file URL to go through the gateway set under the key yzf_gateway_url in
     * tsate_param_setting. With no row, a null value or an empty value, the URL is returned
     * unchanged.
     */
    private static String dealWithGatewayUrl(String urlStr) {
        try {
            // 获取网关地址
            QFilter filter = new QFilter("key", "=", "yzf_gateway_url");
            DynamicObject obj = QueryServiceHelper.queryOne("tsate_param_setting", "key,value", new QFilter[] {filter});
            if (null == obj || null == obj.getString("value")) {
                return urlStr;
            }
            String gatewayUrl = obj.getString("value");
            if (kd.bos.util.StringUtils.isEmpty(gatewayUrl)) {
                return urlStr;
            }
            URL originUrl = new URL(urlStr);
            // One trailing slash is dropped so that joining it to the path, which starts with a
            // slash, gives no double slash.
            if (gatewayUrl.endsWith("/")) {
                gatewayUrl = gatewayUrl.substring(0, gatewayUrl.length() - 1);
            }
            // The text from the first occurrence of the path onward, path and any query, is
            // appended to the gateway. Example: a path /a/b.pdf with query x=1 and a gateway
            // ending in / give the gateway without its slash, then /a/b.pdf?x=1.
            int subIndex = urlStr.indexOf(originUrl.getPath());
            String targetUrl = gatewayUrl + urlStr.substring(subIndex);
            logger.info("已变更为网关URL" + targetUrl);
            return targetUrl;
        } catch (MalformedURLException e) {
            // An unparsable URL is logged and returned as it was, so the download is still
            // attempted with the original address.
            logger.error(urlStr + " 转换url异常");
            return urlStr;
        }

    }
}
