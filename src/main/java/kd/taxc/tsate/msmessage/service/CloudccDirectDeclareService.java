/*
 * Sends tax declaration, payment, voucher-download and verification-collection requests to the
 * remote service at cloudcc_base_url, and turns its replies into ApiResult status codes. Each
 * public entry point reads the common config map and builds a UrlParams set with version, GMT+8
 * timestamp, random nonce and access key. It signs that set with buildSignature and posts to an
 * endpoint path through SzyhRequest. After declare or submit, dealResponse stores the returned
 * requestId or FileNo through buildRequestId and polls queryTaskStatus or queryTaskStatusByFileNo
 * at once; pay first re-reads the declaration result to check the tax amount. convertStatus maps
 * remote codes to "1" to "4" or "91", and exceptions come back as errorCode "3" with success
 * false.
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.cloudcc.CloudccMessageSendConstant;
import kd.taxc.tsate.common.enums.RequestTypeEnum;
import kd.taxc.tsate.common.ext.cloudcc.beans.UrlParams;
import kd.taxc.tsate.common.ext.cloudcc.utils.HttpUtils;
import kd.taxc.tsate.common.ext.cloudcc.utils.Md5Utils;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.enums.CcxwsTypeEnums;
import kd.taxc.tsate.msmessage.enums.szyh.SzyhStatusPriorityEnums;
import kd.taxc.tsate.msmessage.service.szyh.SzyhRequest;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msmessage.util.SbpzRecordSaveUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Cloudcc直连申报接口服务
 */
public class CloudccDirectDeclareService {

    private static final Log logger = LogFactory.getLog(CloudccDirectDeclareService.class);

    /**
     * Reply key holding the task id in the declare and pay flows; when dealResponse gets it as
     * resultKey, polling goes through queryTaskStatus.
     */
    public static final String REQUEST_ID = "requestId";

    /**
     * Reply key holding the file number returned by submit; when used as resultKey, dealResponse
     * polls through queryTaskStatusByFileNo instead.
     */
    public static final String FILE_NO = "FileNo";

    /**
     * Sent as the Version URL parameter, so it is part of the signed string.
     */
    public static final String VERSION = "1.0";

    /**
     * The 'Z' is a literal character while the clock is formatted in GMT+08:00, so 14:30 local
     * time at GMT+8 goes out as ...T14:30:00Z with no shift to UTC.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static final String DECLARE = "declare";

    public static final String PAY = "pay";

    /**
     * Separates the message body from the signed URL inside the detail log text.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * Upper bound of the priority levels walked by getFileStatusForhb; levels 1 through 4 are
     * looked up in SzyhStatusPriorityEnums.
     */
    private static final Integer STATUS_LEVELS = 4;

    /**
     * Builds the declaration message for vo and posts it to dataSubmit; a 200 reply goes to
     * dealResponse, which records the requestId and queries its status in the same call. A blank
     * reply or any exception gives errorCode "3" with success false.
     */
    public static ApiResult declare(SBMessageBaseVo vo) {
        ApiResult apiResult = new ApiResult();
        try {
            // Base URL, access id and password are read from this map on every call, so config
            // changes apply to the next request.
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            // 准备业务级参数，包括：AccessKeyID，Version，TimeStamp，SignatureNonce。
            String baseUrl = configMap.get("cloudcc_base_url");
            String reqUrl = baseUrl + "/submissionOfTaxMessage/dataSubmit";
            // 配置URL
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            // The timestamp and a fresh UUID nonce are both part of the signed set, so every call
            // produces a different signature.
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            String signatureNonce = UUID.randomUUID().toString();
            urlParams.setSignatureNonce(signatureNonce);

            String accessKeyId = configMap.get("cloudcc_access_id");
            urlParams.setAccessKeyID(accessKeyId);
            //组装下发报文
            MessageSend templateMessage = new MessageSend();
            templateMessage.setMsgtype(DECLARE);
            templateMessage.setBusinessid(vo.getBusinessId());
            // Business type and taxpayer type both start as vo.getType(); dealCcxwsType may then
            // replace only the business type.
            templateMessage.setBusinesstype(vo.getType());
            templateMessage.setNsrType(vo.getType());
            dealCcxwsType(vo, templateMessage);
            templateMessage.setNodetype(vo.getSbdq());
            templateMessage.setSupplier(SupplierEnum.CLOUDCC.getName());
            // MessageService builds the body for this taxpayer; each "---" in it becomes "##"
            // before sending, and the blank check keeps a null body away from replaceAll.
            String reqContent = MessageService.collection(templateMessage, vo.getNsrsbh());
            if (StringUtils.isNotBlank(reqContent)) {
                reqContent = reqContent.replaceAll("---", "##");
            }
            // The detail log holds the body and then the signed URL, and it is written against
            // vo.getId() before the post, so it exists even when the request then fails.
            StringBuilder detailLog = new StringBuilder();
            detailLog.append(ResManager.loadKDString("申报报文:", "CloudccDirectDeclareService_10", "taxc-tsate-mservice", new Object[0]));
            detailLog.append(reqContent).append(SEPARATOR);
            String passWord = configMap.get("cloudcc_access_password");
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);

            // 计算签名值
            buildSignature(urlParams, passWord, reqStringBuilder);
            detailLog.append(reqStringBuilder);
            DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());
            // Auth parameters travel in the query string of the signed URL, and the message is
            // posted as the body.
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, reqContent);
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发申报任务返回为空", "CloudccDirectDeclareService_0", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            logger.info(String.format("cloudcc declare resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            // REQUEST_ID as result key makes dealResponse read requestId from the reply and poll
            // it as "directdeclare".
            apiResult = dealResponse(responseMap, vo, "directdeclare", REQUEST_ID);
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "CloudccDirectDeclareService_1", "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }


    /**
     * Asks declareNumResultQuery for the state of task requestId and maps the reply through
     * getTaskStatus using type "directdeclare" or "fastpay". When the mapped code is "2", vo's
     * business record gets declarestatus "declaring" or paystatus "paying". dealResponse calls it
     * after declare and pay, and pay calls it to read the declared tax amounts.
     */
    public static ApiResult queryTaskStatus(SBMessageBaseVo vo, String requestId, String type) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String baseUrl = configMap.get("cloudcc_base_url");
            String accessKeyId = configMap.get("cloudcc_access_id");
            String reqUrl = baseUrl + "/declarationResultController/declareNumResultQuery";
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            String signatureNonce = UUID.randomUUID().toString();
            urlParams.setSignatureNonce(signatureNonce);
            urlParams.setAccessKeyID(accessKeyId);
            //组装下发报文
            MessageSend send = new MessageSend();
            send.setMsgtype(DECLARE);
            send.setBusinessid(vo.getBusinessId());
            // Status queries always use DECLARE as business type, even when the type argument is
            // "fastpay".
            send.setBusinesstype(DECLARE);
            send.setNodetype(vo.getSbdq());
            send.setSupplier(SupplierEnum.CLOUDCC.getName());
            send.setBusinessid(vo.getBusinessId());
            String passWord = configMap.get("cloudcc_access_password");
            // The query body comes from the pay-data builder, with requestId in its id slot and a
            // zero amount.
            String content = MessageService.collectionPayData(send, requestId, vo.getNsrsbh(), BigDecimal.ZERO);
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            // 计算签名值
            buildSignature(urlParams, passWord, reqStringBuilder);
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, content);
            logger.info(String.format("cloudcc querystatus resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("查询任务状态返回为空", "CloudccDirectDeclareService_2", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            // A null parsed reply leaves the empty ApiResult created at the top as the result.
            if (responseMap != null) {
                apiResult = getTaskStatus(responseMap, type);
                // Only code "2", the waiting state from convertStatus, writes to the record here;
                // other codes are returned without touching it.
                if (StringUtils.equals("2", apiResult.getErrorCode())) {
                    logger.info("cloudcc处理中" + JsonUtil.toJson(apiResult));
                    if ("directdeclare".equals(type)) {
                        // An empty StringBuilder is passed, so no reply message is stored with the
                        // status.
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declaring", "1", new StringBuilder());
                    } else if ("fastpay".equals(type)) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paying", "1", new StringBuilder());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "CloudccDirectDeclareService_1", "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * Pays the tax for a declared task. It reads the declaration result for requestId and sums its
     * TaxAmounts, and it refuses to pay unless that sum equals vo.getYbtse(). It then posts the
     * pay request and polls its status as "fastpay".
     */
    public static ApiResult pay(String requestId, SBMessageBaseVo vo) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String baseUrl = configMap.get("cloudcc_base_url");
            String reqUrl = baseUrl + "/deductionController/deductionDeclareNum";
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            String signatureNonce = UUID.randomUUID().toString();
            urlParams.setSignatureNonce(signatureNonce);
            String accessKeyId = configMap.get("cloudcc_access_id");
            urlParams.setAccessKeyID(accessKeyId);
            //组装下发报文
            MessageSend send = new MessageSend();
            // Message type and business type are both PAY; node type is not set for payment.
            send.setMsgtype(PAY);
            send.setBusinesstype(PAY);
            send.setSupplier(SupplierEnum.CLOUDCC.getName());
            send.setBusinessid(vo.getBusinessId());
            // The declaration status call supplies the tax amounts; its data is the converted
            // reply body as a JSON string, parsed again below.
            apiResult = queryTaskStatus(vo, requestId, "directdeclare");
            if (apiResult == null) {
                return apiResult;
            }
            Object detailInfo = apiResult.getData();
            // No data means the status reply failed or lacked Data; that result is returned as is,
            // and no payment is sent.
            if (detailInfo == null) {
                return apiResult;
            }
            JSONObject body = JSONObject.parseObject(String.valueOf(detailInfo));
            // Path is Root.TaskResult[0].Result[0].TaxAmounts; if a level above TaxAmounts is
            // missing, the chain throws and the catch block returns code "3".
            JSONArray taxAmountArray = body.getJSONObject("Root").getJSONArray("TaskResult").getJSONObject(0).getJSONArray("Result").getJSONObject(0).getJSONArray("TaxAmounts");
            BigDecimal taxAmount = BigDecimal.ZERO;
            if (taxAmountArray != null && taxAmountArray.size() > 0) {
                // A single TaxAmount arrives as a plain value, not as an array.
                Object taxObj = taxAmountArray.getJSONObject(0).get("TaxAmount");
                // Wrapping a single value makes the loop below handle one amount and several
                // amounts alike.
                JSONArray taxAmounts = taxObj instanceof JSONArray ? (JSONArray) taxObj : new JSONArray(Collections.singletonList(taxObj));
                for (int i = 0; i < taxAmounts.size(); i++) {
                    String amount = taxAmounts.getString(i);
                    if (EmptyCheckUtils.isNotEmpty(amount)) {
                        String[] amounts;
                        // Each entry is split on ":" if it has one, otherwise on "####", and only
                        // the piece at index 1 is added; entries with no separator add nothing.
                        // Example: "x:120.50" and "y####30" sum to 150.50.
                        if (amount.contains(":")) {
                            amounts = amount.split(":");
                        } else {
                            amounts = amount.split("####");
                        }
                        if (amounts != null && amounts.length > 1) {
                            // A piece that is not a number makes the BigDecimal constructor throw,
                            // ending in the catch block with code "3".
                            taxAmount = taxAmount.add(new BigDecimal(amounts[1]));
                        }
                    }
                }
            }
            // compareTo ignores scale, so 150.5 and 150.50 match; any other difference, including
            // zero amounts against a non-zero ybtse, stops the payment with code "3".
            if (vo.getYbtse().compareTo(taxAmount) != 0) {
                String message = ResManager.loadKDString("申报税额不一致", "CloudccDirectDeclareService_3", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            // dealResponse takes the id from vo for the "fastpay" key, so it must be set before
            // that call.
            vo.setRequestId(requestId);
            // The summed amount, not vo.getYbtse(), goes into the pay body; the two are equal once
            // the check above has passed.
            String reqContent = MessageService.collectionPayData(send, requestId, vo.getNsrsbh(), taxAmount);
            String passWord = configMap.get("cloudcc_access_password");
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            buildSignature(urlParams, passWord, reqStringBuilder);
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, reqContent);
            logger.info(String.format("cloudcc pay resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发申报任务返回为空", "CloudccDirectDeclareService_0", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            // REQUEST_ID as result key makes dealResponse poll through queryTaskStatus with type
            // "fastpay".
            apiResult = dealResponse(responseMap, vo, "fastpay", REQUEST_ID);
            return apiResult;
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "CloudccDirectDeclareService_1", "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }


    /**
     * Downloads a tax voucher in two signed posts. companyData is asked about the taxpayer and the
     * month of skssqz; on Code "200", companyDataFile returns the file bytes, which
     * SbpzRecordSaveUtils saves. Failures are appended to failedLog and also written as status "3"
     * on vo's record.
     */
    @Deprecated
    public static ApiResult downloadVoucher(SBMessageBaseVo vo, StringBuilder failedLog, Date skssqz) {
        ApiResult apiResult = new ApiResult();
        InputStream in = null;
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String baseUrl = configMap.get("cloudcc_base_url");
            String reqUrl = baseUrl + "/externalCompany/companyData";
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            String signatureNonce = UUID.randomUUID().toString();
            urlParams.setSignatureNonce(signatureNonce);
            String accessKeyId = configMap.get("cloudcc_access_id");
            urlParams.setAccessKeyID(accessKeyId);
            String passWord = configMap.get("cloudcc_access_password");
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            // 计算签名值
            buildSignature(urlParams, passWord, reqStringBuilder);
            StringBuilder detailLog = new StringBuilder();
            detailLog.append(reqStringBuilder);
            DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());
            Map<String, Object> params = new HashMap<>();
            params.put("orgTaxNum", vo.getNsrsbh());
            // Only year and month are sent, so any day of the same month in skssqz gives the same
            // request.
            params.put("declareDate", DateUtils.format(skssqz, "yyyy-MM"));
            // Here the parameter map itself is handed to doPost, not a JSON string as in the
            // verification calls.
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, params);
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("获取完税凭证返回为空", "CloudccDirectDeclareService_4", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            logger.info(String.format("cloudcc downloadVoucher resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            Map<String, String> responseMap = JsonUtil.fromJson(response, Map.class);
            // Code is compared as a string here, so a numeric 200 in the reply does not count as
            // success.
            if (StringUtils.equals(responseMap.get("Code"), "200")) {
                //保存文件信息
                String suffixName = vo.getPzTypeName();
                // The extension comes from the last "." of ftpPath, so "dir/v.pdf" gives ".pdf"; a
                // path with no dot makes substring(-1) throw into the catch block.
                String endName = responseMap.get("ftpPath").substring(responseMap.get("ftpPath").lastIndexOf("."));
                // The organisation name is found by unified social code; with no match taxOrg is
                // null and the next line throws into the catch block.
                DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[]{
                        new QFilter("unifiedsocialcode", "=", vo.getNsrsbh())});
                String name = ((DynamicObject)taxOrg.get("org")).getString("name");
                // The file request is signed again with its own timestamp and nonce and posted
                // with the same params map.
                StringBuilder fileReqStringBuilder = new StringBuilder(baseUrl).append("/externalCompany/companyDataFile");
                UrlParams fileUrlParams = new UrlParams();
                fileUrlParams.setVersion(VERSION);
                fileUrlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
                String fileSignatureNonce = UUID.randomUUID().toString();
                fileUrlParams.setSignatureNonce(fileSignatureNonce);
                fileUrlParams.setAccessKeyID(accessKeyId);
                buildSignature(fileUrlParams, passWord, fileReqStringBuilder);
                byte[] res = SzyhRequest.doPostByteMode(fileReqStringBuilder.toString(), null, params);
                in = new ByteArrayInputStream(res);
                SbpzRecordSaveUtils.saveRecord(vo, in, name, suffixName + endName, failedLog);
                // On success failedLog, which saveRecord may have filled, becomes the message with
                // code "4" and success true.
                apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "4", true);
            } else {
                // The reply Message is appended after the taxpayer id, and the record is set to
                // status "3" before returning.
                failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccDirectDeclareService_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(responseMap.get("Message"));
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
            }
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "CloudccDirectDeclareService_1", "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccDirectDeclareService_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(message);
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        } finally {
            // Runs on every path; a failure while closing also appends to failedLog and marks the
            // record "3".
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("关闭流异常", e);
                    failedLog.append(ResManager.loadKDString("纳税人识别号：%s 系统异常", "CloudccDirectDeclareService_13", "taxc-tsate-mservice", new Object[]{vo.getNsrsbh()}));
                    DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                }
            }
        }
        return apiResult;

    }


    /**
     * Works like declare, except that the body is built with the SZYH supplier, it is posted to
     * declareDataFile/submit, and FileNo is the reply key, so dealResponse polls through
     * queryTaskStatusByFileNo.
     */
    public static ApiResult submit(SBMessageBaseVo vo) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            // 准备业务级参数，包括：AccessKeyID，Version，TimeStamp，SignatureNonce。
            String baseUrl = configMap.get("cloudcc_base_url");

            String reqUrl = baseUrl + "/declareDataFile/submit";

            // 配置URL
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            String signatureNonce = UUID.randomUUID().toString();
            urlParams.setSignatureNonce(signatureNonce);

            String accessKeyId = configMap.get("cloudcc_access_id");
            urlParams.setAccessKeyID(accessKeyId);
            //组装下发报文
            MessageSend templateMessage = new MessageSend();
            templateMessage.setMsgtype(DECLARE);
            templateMessage.setBusinessid(vo.getBusinessId());
            templateMessage.setBusinesstype(vo.getType());
            templateMessage.setNsrType(vo.getType());
            dealCcxwsType(vo, templateMessage);
            templateMessage.setNodetype(vo.getSbdq());
            templateMessage.setSupplier(SupplierEnum.SZYH.getName());
            String reqContent = MessageService.collection(templateMessage, vo.getNsrsbh());
            logger.info("报文生成：" + reqContent);
            if (StringUtils.isNotBlank(reqContent)) {
                reqContent = reqContent.replaceAll("---", "##");
            }
            StringBuilder detailLog = new StringBuilder();
            detailLog.append(ResManager.loadKDString("申报报文:", "CloudccDirectDeclareService_10", "taxc-tsate-mservice", new Object[0]));
            detailLog.append(reqContent).append(SEPARATOR);
            String passWord = configMap.get("cloudcc_access_password");
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            buildSignature(urlParams, passWord, reqStringBuilder);
            detailLog.append(reqStringBuilder);
            DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, reqContent);
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发申报任务返回为空", "CloudccDirectDeclareService_0", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            logger.info(String.format("cloudcc declare resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            // FILE_NO as result key stores the file number as the request id and polls by file
            // number as "directdeclare".
            apiResult = dealResponse(responseMap, vo, "directdeclare", FILE_NO);
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "CloudccDirectDeclareService_1", "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 根据FileNo查询申报状态
     * @param vo
     * @param fileNo
     * @param type
     * @return
     */
    public static ApiResult queryTaskStatusByFileNo(SBMessageBaseVo vo, String fileNo, String type) {
        // Queries declareFileNoResultQuery for fileNo. Types qtsf_tysbb and qtsf_fsstysbb use
        // getFileStatusForhb, which picks one result among several tax types; other types read
        // only the first tax type. Code "2" marks the record declaring or paying with the reply
        // message, and code "91" sets paystatus "nopay" with flag "2".
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String baseUrl = configMap.get("cloudcc_base_url");
            String accessKeyId = configMap.get("cloudcc_access_id");
            String reqUrl = baseUrl + "/declarationResultController/declareFileNoResultQuery";
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            String signatureNonce = UUID.randomUUID().toString();
            urlParams.setSignatureNonce(signatureNonce);
            urlParams.setAccessKeyID(accessKeyId);
            //组装下发报文
            MessageSend send = new MessageSend();
            send.setMsgtype(DECLARE);
            send.setBusinessid(vo.getBusinessId());
            send.setBusinesstype(DECLARE);
            send.setNodetype(vo.getSbdq());
            send.setSupplier(SupplierEnum.SZYH.getName());
            String passWord = configMap.get("cloudcc_access_password");
            // fileNo goes where the pay-data builder expects a request id, with a zero amount.
            String content = MessageService.collectionPayData(send, fileNo, vo.getNsrsbh(), BigDecimal.ZERO);
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            // 计算签名值
            buildSignature(urlParams, passWord, reqStringBuilder);
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, content);
            logger.info(String.format("szyh querystatus resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("查询任务状态返回为空", "CloudccDirectDeclareService_2", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            if (responseMap != null) {
                // These two types may carry several TaxType entries, so their status is chosen by
                // priority rather than taken from the first one.
                if ("qtsf_tysbb".equals(vo.getType()) || "qtsf_fsstysbb".equals(vo.getType())) {
                    apiResult = getFileStatusForhb(responseMap, type, vo.getType());
                } else {
                    apiResult = getFileStatus(responseMap, type);
                }
                if (StringUtils.equals("2", apiResult.getErrorCode())) {
                    logger.info("cloudcc处理中" + JsonUtil.toJson(apiResult));
                    StringBuilder msg = new StringBuilder();
                    // The message is copied only when non-empty; otherwise an empty builder is
                    // passed on.
                    if (kd.bos.util.StringUtils.isNotEmpty(apiResult.getMessage())) {
                        msg.append(apiResult.getMessage());
                    }
                    if ("directdeclare".equals(type)) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declaring", "1", msg);
                    } else if ("fastpay".equals(type)) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paying", "1", msg);
                    }
                } else if (StringUtils.equals("91", apiResult.getErrorCode())) {
                    // "91" is produced only by convertStatus for type "fastpay", and this branch
                    // writes paystatus "nopay" whatever type was passed.
                    StringBuilder nopayMsg = new StringBuilder(ResManager.loadKDString("1元以下无需缴款", "CloudccDirectDeclareService_19", "taxc-tsate-mservice", new Object[0]));
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "nopay", "2", nopayMsg);
                }
            }
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            // The full exception text is logged here in addition to the message.
            logger.error(ExceptionUtil.toString(e));
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "CloudccDirectDeclareService_1", "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 下发采集认定信息任务
     * @param vo
     * @return
     */
    public static ApiResult downloadVerification(SBMessageBaseVo vo) {
        // Starts a verification-collection task for the taxpayer on taxCollection/submit, sending
        // orgTaxNum and the configured platformNo as JSON; dealVerificationResponse stores the
        // returned data and builds the result.
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String baseUrl = configMap.get("cloudcc_base_url");
            String reqUrl = baseUrl + "/taxCollection/submit";
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            String signatureNonce = UUID.randomUUID().toString();
            urlParams.setSignatureNonce(signatureNonce);
            String accessKeyId = configMap.get("cloudcc_access_id");
            urlParams.setAccessKeyID(accessKeyId);
            String passWord = configMap.get("cloudcc_access_password");
            String platformNo = configMap.get("cloudcc_platform_no");
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            // 计算签名值
            buildSignature(urlParams, passWord, reqStringBuilder);
            Map<String, Object> params = new HashMap<>();
            params.put("orgTaxNum", vo.getNsrsbh());
            params.put("platformNo", platformNo);
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, JsonUtil.toJson(params));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发采集认定信息任务返回为空", "CloudccDirectDeclareService_15", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            logger.info(String.format("cloudcc downloadVerification resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            apiResult = dealVerificationResponse(vo, responseMap);
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "CloudccDirectDeclareService_1", "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 查询采集认定信息
     * @param vo
     * @param data
     * @return
     */
    public static ApiResult queryVerification(SBMessageBaseVo vo, Map<String, String> data) {
        // Fetches verification-collection results, sending orgTaxNum, platformNo and the caller's
        // data as JSON. Code "200" returns the reply's data with "4", "301" returns "2" with
        // success true, and any other code returns "3" with the reply Message.
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String baseUrl = configMap.get("cloudcc_base_url");
            String reqUrl = baseUrl + "/collectionResults/submit";
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            String signatureNonce = UUID.randomUUID().toString();
            urlParams.setSignatureNonce(signatureNonce);
            String accessKeyId = configMap.get("cloudcc_access_id");
            String platformNo = configMap.get("cloudcc_platform_no");
            urlParams.setAccessKeyID(accessKeyId);
            String passWord = configMap.get("cloudcc_access_password");
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            // 计算签名值
            buildSignature(urlParams, passWord, reqStringBuilder);
            Map<String, Object> params = new HashMap<>();
            params.put("orgTaxNum", vo.getNsrsbh());
            params.put("platformNo", platformNo);
            // Added last, so a key present in both takes the caller's value, including orgTaxNum
            // or platformNo.
            params.putAll(data);
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, JsonUtil.toJson(params));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("查询采集认定信息任务返回为空", "CloudccDirectDeclareService_16", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            logger.info(String.format("cloudcc queryVerification resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            Map<String, String> responseMap = JsonUtil.fromJson(response, Map.class);
            String message = responseMap.get("Message");
            // Code is compared as a string, so only a textual "200" or "301" in the reply selects
            // those branches.
            if (StringUtils.equals(responseMap.get("Code"), "200")) {
                apiResult = CustomApiResult.dealResponse(responseMap.get("data"), "", "4", true);
            } else if (StringUtils.equals(responseMap.get("Code"), "301")) {
                apiResult = CustomApiResult.dealResponse(null, responseMap.get("Message"), "2", true);
            } else {
                apiResult = CustomApiResult.dealResponse(null, responseMap.get("Message"), "3", false);
            }
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "CloudccDirectDeclareService_1", "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * Turns the taxCollection reply into a result. Code "200" with data stores it through
     * ConnectConfigService.buildRequestId as a VERIFICATION request and returns "200" itself as
     * the error code, not "4". "400" is reported as "2" with success true, other codes pass
     * through with success false, and a null map gives "3".
     */
    private static ApiResult dealVerificationResponse(SBMessageBaseVo vo, Map<String, Object> responseMap) throws InterruptedException {
        ApiResult apiResult;
        if (responseMap != null) {
            // String.valueOf lets a numeric 200 and a textual "200" match alike.
            if ("200".equals(String.valueOf(responseMap.get("Code")))) {
                //下发成功，缓存返回数据
                Object data = responseMap.get("data");
                if (data != null) {
                    // data must be a JSON object here; any other type makes the cast throw into
                    // the caller's catch block.
                    Map<String, String> dataMap = (Map<String, String>) data;
                    //生成本地数据
                    ConnectConfigService.buildRequestId(JsonUtil.toJson(dataMap), vo, RequestTypeEnum.VERIFICATION);
                    apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("Message"), String.valueOf(responseMap.get("Code")), true);
                } else {
                    String message = ResManager.loadKDString("下发采集认定任务返回为空", "CloudccDirectDeclareService_17", "taxc-tsate-mservice", new Object[0]);
                    apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                }
            } else if (StringUtils.equals(String.valueOf(responseMap.get("Code")), "400")) {
                apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("Message")), "2", true);
            } else {
                apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("Message"), String.valueOf(responseMap.get("Code")), false);
            }
        } else {
            String message = ResManager.loadKDString("下发采集认定任务返回为空", "CloudccDirectDeclareService_17", "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * Shared handling of declare, submit and pay replies. On Code "200" the id comes from
     * responseMap[resultKey], or from vo for "fastpay". It is stored through buildRequestId for vo
     * and its related records, then polled at once: REQUEST_ID goes to queryTaskStatus, any other
     * key to queryTaskStatusByFileNo, each using key as the status type.
     */
    private static ApiResult dealResponse(Map<String, Object> responseMap, SBMessageBaseVo vo, String key, String resultKey) throws InterruptedException {
        ApiResult apiResult;
        if (responseMap != null) {
            if ("200".equals(String.valueOf(responseMap.get("Code")))) {
                //下发成功，缓存requestId，后续轮询查询申报状态
                String requestId = null;
                // Payment does not store a new id; it keeps using the requestId of the
                // declaration, which pay put on vo.
                if (!"fastpay".equals(key)) {
                    // The id is stored before polling, so a later status check can find it even
                    // when this first poll only returns "2".
                    buildRequestId(String.valueOf(responseMap.get(resultKey)), vo);
                    dealRelationData(responseMap, vo, resultKey);
                    requestId = String.valueOf(responseMap.get(resultKey));
                } else {
                    requestId = vo.getRequestId();
                }
                if (EmptyCheckUtils.isEmpty(requestId)) {
                    String message = ResManager.loadKDString("requestId为空", "CloudccDirectDeclareService_7", "taxc-tsate-mservice", new Object[0]);
                    return CustomApiResult.dealResponse(null, message, "3", false);
                }
                if (StringUtils.equals(resultKey, REQUEST_ID)) {
                    apiResult = queryTaskStatus(vo, requestId, key);
                } else {
                    apiResult = queryTaskStatusByFileNo(vo, requestId, key);
                }
            } else {
                // Non-200 replies keep their own Code and Message as the result, with success
                // false.
                apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("Message"), String.valueOf(responseMap.get("Code")), false);
            }
        } else {
            String message = ResManager.loadKDString("下发任务返回为空", "CloudccDirectDeclareService_8", "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * Applies only when vo's datasource is the SZYH code. Each tcvat_nsrxx record listed in
     * vo.getRelationIds() gets a request-info entry with the same id, built from a temporary vo
     * holding that record's org, id, type, taxpayer id and period. A null or empty list does
     * nothing.
     */
    private static void dealRelationData(Map<String, Object> responseMap, SBMessageBaseVo vo, String resultKey) {
        if (SupplierEnum.SZYH.getCode().equals(vo.getDatasource())) {
            List<Long> relationIds = vo.getRelationIds();
            if (CollectionUtils.isNotEmpty(relationIds)) {
                //更新关联数据
                DynamicObject[] mainObj = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"),
                        new QFilter[]{
                                new QFilter("id", "in", relationIds)
                        });
                // Each temporary vo goes through buildRequestId on its own, so a related record
                // that already has a status "1" entry is skipped just like the main one.
                for (DynamicObject obj : mainObj) {
                    SBMessageBaseVo tempVo = new SBMessageBaseVo();
                    tempVo.setOrg(obj.getString("org.id"));
                    tempVo.setDatasource(SupplierEnum.SZYH.getCode());
                    tempVo.setBusinessId(obj.getString("id"));
                    tempVo.setType(obj.getString("type"));
                    tempVo.setNsrsbh(obj.getString("nsrsbh"));
                    tempVo.setSkssqq(obj.getDate("skssqq"));
                    tempVo.setSkssqz(obj.getDate("skssqz"));
                    buildRequestId(String.valueOf(responseMap.get(resultKey)), tempVo);
                }
            }

        }
    }

    /**
     * Maps a declareNumResultQuery reply. Non-200 gives "3" with the reply Message; on 200 the
     * Data field is XML, converted to JSON, and the first Result of the first TaskResult goes to
     * convertStatus. Missing Data returns the empty ApiResult.
     */
    private static ApiResult getTaskStatus(Map<String, Object> responseMap, String type) {
        ApiResult apiResult = new ApiResult();
        if(!StringUtils.equals("200", String.valueOf(responseMap.get("Code")))){
            apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("Message")), "3", false);
        }else {
            Object data = responseMap.get("Data");
            if (data != null) {
                String jsonData = XmlTJsonUtil.xml2JSONString(data.toString());
                JSONObject body = JSONObject.parseObject(jsonData);

                JSONObject statusObj = body.getJSONObject("Root").getJSONArray("TaskResult").getJSONObject(0).getJSONArray("Result").getJSONObject(0);
                // The whole converted body is passed on as well, so the result data keeps every
                // TaskResult, not just the first.
                apiResult = convertStatus(type, apiResult, body, statusObj);
            }
        }
        return apiResult;
    }

    /**
     * 根据FileNo查询申报转状态
     * @param responseMap
     * @param type
     * @return
     */
    private static ApiResult getFileStatus(Map<String, Object> responseMap, String type) {
        // Like getTaskStatus, but the first Result must first have a ProcessCode other than blank
        // or "2". Its status is then read four levels deeper, from
        // TaxTypes[0].TaxType[0].DeclareTypes[0].DeclareType[0].
        ApiResult apiResult = new ApiResult();
        if(!StringUtils.equals("200", String.valueOf(responseMap.get("Code")))){
            apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("Message")), "3", false);
        }else {
            Object data = responseMap.get("Data");
            if (data != null) {
                String jsonData = XmlTJsonUtil.xml2JSONString(data.toString());
                JSONObject body = JSONObject.parseObject(jsonData);
                JSONObject statusObj = body.getJSONObject("Root").getJSONArray("TaskResult").getJSONObject(0).getJSONArray("Result").getJSONObject(0);
                String processCode = statusObj.getString("ProcessCode");
                if (StringUtils.isBlank(processCode) || "2".equals(processCode)) {
                    // 非1即2，2状态下的接口信息就是报错信息
                    String message = ResManager.loadKDString("任务处理失败，接口返回消息：", "CloudccDirectDeclareService_18", "taxc-tsate-mservice", new Object[0]);
                    // ProcessMessage is appended to the fixed prefix, so the result message shows
                    // the remote reason.
                    apiResult = CustomApiResult.dealResponse(null, message + statusObj.getString("ProcessMessage"), "3", false);
                    return apiResult;
                }
                JSONObject resultObj = statusObj.getJSONArray("TaxTypes").getJSONObject(0).getJSONArray("TaxType").getJSONObject(0).getJSONArray("DeclareTypes").getJSONObject(0).getJSONArray("DeclareType").getJSONObject(0);
                apiResult = convertStatus(type, apiResult, body, resultObj);
            }
        }
        return apiResult;
    }

    /**
     * 根据FileNo查询申报转状态
     * @param responseMap
     * @param type
     * @return
     */
    private static ApiResult getFileStatusForhb(Map<String, Object> responseMap, String type, String nsrtype) {
        // Like getFileStatus, but chooses among all TaxType entries by status priority, so one
        // summary code stands for several taxes in a single file.
        ApiResult apiResult = new ApiResult();
        if(!StringUtils.equals("200", String.valueOf(responseMap.get("Code")))){
            apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("Message")), "3", false);
        }else {
            Object data = responseMap.get("Data");
            if (data != null) {
                String jsonData = XmlTJsonUtil.xml2JSONString(data.toString());
                JSONObject body = JSONObject.parseObject(jsonData);
                JSONObject statusObj = body.getJSONObject("Root").getJSONArray("TaskResult").getJSONObject(0).getJSONArray("Result").getJSONObject(0);
                String processCode = statusObj.getString("ProcessCode");
                if (StringUtils.isBlank(processCode) || "2".equals(processCode)) {
                    // 非1即2，2状态下的接口信息就是报错信息
                    String message = ResManager.loadKDString("任务处理失败，接口返回消息：", "CloudccDirectDeclareService_18", "taxc-tsate-mservice", new Object[0]);
                    apiResult = CustomApiResult.dealResponse(null, message + statusObj.getString("ProcessMessage"), "3", false);
                    return apiResult;
                }
                JSONArray jsonArrayResult = statusObj.getJSONArray("TaxTypes").getJSONObject(0).getJSONArray("TaxType");
                //状态优先级
                for (int i = 1; i <= STATUS_LEVELS; i++) {
                    String statusByLevel = SzyhStatusPriorityEnums.getStatusByLevel(i);
                    // Levels with no status in the enum are skipped.
                    if (!StringUtils.isBlank(statusByLevel)) {
                        //根据该报文状态来转换返回
                        for (Object obj : jsonArrayResult) {
                            ApiResult singleResult = new ApiResult();
                            JSONObject jsonObj = (JSONObject) obj;
                            // Status for each tax type comes from its first
                            // DeclareTypes/DeclareType entry.
                            JSONObject resultObj = jsonObj.getJSONArray("DeclareTypes").getJSONObject(0).getJSONArray("DeclareType").getJSONObject(0);
                            JSONArray taxAmountArray = resultObj.getJSONArray("TaxAmounts");
                            // Tax types with no TaxAmounts, or with an empty first amount, keep an
                            // empty singleResult that never equals a level status.
                            if (taxAmountArray != null && taxAmountArray.size() > 0) {
                                Object taxObj = taxAmountArray.getJSONObject(0).get("TaxAmount");
                                // TaxAmount may be an array or a single value; either way only the
                                // first value is tested for emptiness.
                                if (taxObj instanceof JSONArray) {
                                    JSONArray taxAmounts = taxAmountArray.getJSONObject(0).getJSONArray("TaxAmount");
                                    if (taxAmounts != null && taxAmounts.size() > 0) {
                                        String jsonString = taxAmounts.getString(0);
                                        if (EmptyCheckUtils.isNotEmpty(jsonString)) {
                                            singleResult = convertStatus(type, singleResult, body, resultObj);
                                        }
                                    }
                                } else {
                                    String jsonString = taxAmountArray.getJSONObject(0).getString("TaxAmount");
                                    if (EmptyCheckUtils.isNotEmpty(jsonString)) {
                                        singleResult = convertStatus(type, singleResult, body, resultObj);
                                    }
                                }

                            }

                            //缴款的逻辑
                            if (StringUtils.equals(type, "fastpay")) {
                                return singleResult;
                            }
                            if (statusByLevel.equals(singleResult.getErrorCode())) {
                                //与当前优先级相等，直接结束遍历，否则重新按优先级查询
                                return singleResult;
                            }
                        }
                    }
                }


            }
        }
        // Reached when Data is missing, the TaxType list is empty or no tax type matches any
        // level; the empty ApiResult is returned.
        return apiResult;
    }
    /**
     * Maps the remote status code in resultObj to local codes. Fail lists give "3" with success
     * false, success lists "4", wait lists "2", init lists or blank "1", and for fastpay the
     * no-pay list gives "91". Declaration reads DeclareStatusCode against the plain lists and
     * payment reads TaxStatusCode against the PAY_ lists. A code in no list passes through
     * unchanged with success true, and any other type returns apiResult unchanged.
     */
    private static ApiResult convertStatus(String type, ApiResult apiResult, JSONObject body, JSONObject resultObj) {
        boolean isSuccess = true;
        String errorMessage = resultObj.getString("ErrorMessage");//申报失败时信息，其余状态为null
        if (StringUtils.equals(type, "directdeclare")) {
            String status = resultObj.getString("DeclareStatusCode");

            // Lists are tested in order, so a code found in more than one list takes the first
            // match: fail, then success, wait and init.
            if (Arrays.asList(CloudccMessageSendConstant.FAIL_STATUS).contains(status)) {
                isSuccess = false;
                status = "3";
            } else if (Arrays.asList(CloudccMessageSendConstant.SUCCESS_STATUS).contains(status)) {
                status = "4";
            } else if (Arrays.asList(CloudccMessageSendConstant.WAIT_STATUS).contains(status)) {
                status = "2";
            } else if (Arrays.asList(CloudccMessageSendConstant.INIT_STATUS).contains(status) || StringUtils.isBlank(status)) {
                status = "1";
            }
            // The whole converted body becomes the result data, which pay parses again to read
            // TaxAmounts.
            apiResult = CustomApiResult.dealResponse(JSONObject.toJSONString(body), errorMessage, status, isSuccess);
        } else if (StringUtils.equals(type, "fastpay")) {
            String status = resultObj.getString("TaxStatusCode");
            if (Arrays.asList(CloudccMessageSendConstant.PAY_FAIL_STATUS).contains(status)) {
                isSuccess = false;
                status = "3";
            } else if (Arrays.asList(CloudccMessageSendConstant.PAY_SUCCESS_STATUS).contains(status)) {
                status = "4";
            } else if (Arrays.asList(CloudccMessageSendConstant.PAY_WAIT_STATUS).contains(status)) {
                status = "2";
            } else if (Arrays.asList(CloudccMessageSendConstant.PAY_INIT_STATUS).contains(status) || StringUtils.isBlank(status)) {
                // A blank TaxStatusCode is caught here as "1", before the no-pay list is tried.
                status = "1";
            } else if (Arrays.asList(CloudccMessageSendConstant.PAY_NOPAY_STATUS).contains(status) || StringUtils.isBlank(status)) {
                status = "91";//"1元以下，无需缴款"
            }
            apiResult = CustomApiResult.dealResponse(JSONObject.toJSONString(body), errorMessage, status, isSuccess);
        }
        return apiResult;
    }

    /**
     * 缓存requestId到表单
     *
     * @param requestId
     * @param vo
     */
    private static void buildRequestId(String requestId, SBMessageBaseVo vo) {
        //根据申报表id和状态查询
        DynamicObject requestInfo = TsateRequestInfoBusiness.getSzyhRequestBySbbIdAndStatus(vo.getBusinessId(), "1");
        // Stores requestId on a tsate_declare_status_info record for the business id. When a
        // status "1" record exists, nothing is written and its earlier id stays. Otherwise a
        // status "2" record is reused, or a new one is created with org, period, type and
        // executestatus "1"; sbbid, channel, time, creator and requestid are then set and saved.
        if (requestInfo == null) {
            //不存在处理中的数据
            requestInfo = TsateRequestInfoBusiness.getSzyhRequestBySbbIdAndStatus(vo.getBusinessId(), "2");
            if (requestInfo == null) {
                requestInfo = BusinessDataServiceHelper.newDynamicObject("tsate_declare_status_info");
                requestInfo.set("org", vo.getOrg());
                requestInfo.set("skssqq", vo.getSkssqq());
                requestInfo.set("skssqz", vo.getSkssqz());
                requestInfo.set("type", vo.getType());
                // New records start with billstatus "C" and the DECLARE request type, even when
                // called for a payment.
                requestInfo.set("billstatus", "C");
                requestInfo.set("requesttype", RequestTypeEnum.DECLARE.getCode());
                requestInfo.set("executestatus", "1");
            }
            requestInfo.set("sbbid", vo.getBusinessId());
            // Channel is always the SZYH supplier id here, whichever entry point stored the id.
            requestInfo.set("channel", SupplierEnum.SZYH.getId());
            requestInfo.set("createtime", new Date());
            requestInfo.set("creator", RequestContext.get().getUserId());

            requestInfo.set("requestid", requestId);
            SaveServiceHelper.save(new DynamicObject[]{requestInfo});
        }
    }

    /**
     * The query string of urlParams without a signature is signed by Md5Utils.getSignature, keyed
     * with the password as encoded by Md5Utils.getEncode. The signature is then set on urlParams,
     * and the query string is rebuilt so the appended part includes it. Timestamp and nonce must
     * be set before this call, and the signature before the second buildUrlParams.
     */
    private static void buildSignature(UrlParams urlParams, String passWord, StringBuilder url) throws UnsupportedEncodingException {
        String urlParam = HttpUtils.buildUrlParams(urlParams);
        String accessKeySecret = Md5Utils.getEncode(passWord.getBytes(StandardCharsets.UTF_8));
        String signature = Md5Utils.getSignature(urlParam.getBytes(StandardCharsets.UTF_8), accessKeySecret.getBytes(StandardCharsets.UTF_8));
        urlParams.setSignature(signature);
        // url is changed in place, so callers pass a builder holding only the endpoint path and
        // call this once per request.
        url.append("?").append(HttpUtils.buildUrlParams(urlParams));
    }

    /**
     * For type "ccxws" only, the first tcret_ccxws_zb_hb row for the business id supplies a
     * taxtype. CcxwsTypeEnums turns it into the message's business type. With no rows, or a blank
     * mapping, the business type stays vo.getType().
     */
    private static void dealCcxwsType(SBMessageBaseVo vo, MessageSend templateMessage) {
        if(StringUtils.equals(vo.getType(), "ccxws")){
            QFilter sbbidFilter = new QFilter("sbbid", "=", vo.getBusinessId());
            DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_ccxws_zb_hb", "taxtype", new QFilter[]{sbbidFilter});
            if(!CollectionUtils.isEmpty(tcretCcxwsZbs)){
                //根据子表数据判断下发报文类型
                String type = CcxwsTypeEnums.getTypeByZwType(tcretCcxwsZbs.get(0).getString("taxtype"));
                if(StringUtils.isNotBlank(type)){
                    templateMessage.setBusinesstype(type);
                }
            }
        }
    }

}
