/*
 * Client for a JSON HTTP API. Each public method builds a request body and posts it to a path
 * appended to the yzf_base_url value from common configuration. baseBody supplies the shared
 * identity and period fields; its overload adds one operation-specific field, and companyBody adds
 * the login identity fields. post turns the reply's success, code, message and data into an
 * ApiResult; an empty reply or any exception becomes a failure with code "3". declare is the only
 * method that does work before posting, because it first collects the declaration content.
 */
package kd.taxc.tsate.msmessage.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.HttpUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

/**
 * 云帐房直连申报接口：JSON 请求发往 yzf_base_url，应答 {success, code, message, data}；
 * code：1 未开始，2 处理中，3 失败，4 完成，001 重试
 */
public class YzfDirectDeclareService {

    private static final Log LOGGER = LogFactory.getLog(YzfDirectDeclareService.class);

    /**
     * 查询任务状态，type：5 申报，8 缴款，11 作废，2 税种核定信息
     */
    public static ApiResult queryTaskStatus(SBMessageBaseVo vo, String type) {
        // type travels as the body field "type" next to the base fields.
        return post("/task/status", baseBody(vo, "type", type));
    }

    /**
     * 申报：申报数据按申报表版本采集并生成报文
     */
    public static ApiResult declare(SBMessageBaseVo vo) {
        // Describes which data MessageService collects. businesstype and nsrType both take
        // vo.getType(), nodetype takes the region sbdq, and version takes the declaration version.
        MessageSend send = new MessageSend();
        send.setMsgtype("declare");
        send.setBusinessid(vo.getBusinessId());
        send.setBusinesstype(vo.getType());
        send.setNsrType(vo.getType());
        send.setNodetype(vo.getSbdq());
        send.setSupplier(SupplierEnum.YZF.getName());
        send.setVersion(vo.getDeclareVersion());
        // The amount to pay or refund goes under "ybtse"; the pay method sends the same value
        // under "amount".
        Map<String, Object> body = baseBody(vo, "ybtse", vo.getYbtse());
        try {
            body.put("content", MessageService.collectionData(send, vo.getDjxh(), vo.getNsrsbh()));
        } catch (Exception e) {
            // If content generation fails, the method returns a code "3" failure and nothing is
            // posted.
            LOGGER.error("yzf申报报文生成失败：" + ExceptionUtil.toString(e));
            return CustomApiResult.dealResponse(null, String.format(ResManager.loadKDString("申报报文生成失败：%s",
                    "YzfDirectDeclareService_0", "taxc-tsate-mservice", new Object[0]), e.getMessage()), "3", false);
        }
        // forceCodes are added after the content, so they are sent only when content generation
        // succeeded.
        body.put("forceCodes", vo.getForceCodes());
        return post("/declare", body);
    }

    public static ApiResult pay(SBMessageBaseVo vo) {
        return post("/pay", baseBody(vo, "amount", vo.getYbtse()));
    }

    public static ApiResult undo(SBMessageBaseVo vo) {
        return post("/undo", baseBody(vo));
    }

    /**
     * 企业注册，成功时 data 为云帐房企业 id
     */
    public static ApiResult addCompany(IdentityData identityData, SBMessageBaseVo vo) {
        // The argument order here is (identityData, vo), the reverse of modifyCompany; both build
        // the same body.
        return post("/company/add", companyBody(vo, identityData));
    }

    public static ApiResult modifyCompany(SBMessageBaseVo vo, IdentityData identityData) {
        return post("/company/modify", companyBody(vo, identityData));
    }

    /**
     * 下发凭证下载任务，完成时 data 为 [{url, typeDesc}]
     */
    public static ApiResult addCertificateTask(SBMessageBaseVo vo, IdentityData identityData) {
        // The certificate type comes from vo.getName() and is sent as pzType.
        return post("/certificate/add", baseBody(vo, "pzType", vo.getName()));
    }

    public static ApiResult getCertificateTaskUrls(SBMessageBaseVo vo) {
        // The body is the same as in addCertificateTask; only the path differs.
        return post("/certificate/urls", baseBody(vo, "pzType", vo.getName()));
    }

    public static ApiResult addSbQzsbBean(SBMessageBaseVo vo) {
        return post("/force/add", baseBody(vo, "forceCodes", vo.getForceCodes()));
    }

    /**
     * 下发税种核定信息下载任务，结果由 queryTaskStatus 类型 2 取回
     */
    public static ApiResult addJdxxTask(SBMessageBaseVo vo) {
        // Only the base fields are sent; the task is identified by messageId, the company id and
        // the period.
        return post("/verification/add", baseBody(vo));
    }

    private static Map<String, Object> baseBody(SBMessageBaseVo vo, String key, Object value) {
        // The extra entry is put after the base fields, so a key that is also a base key would
        // replace the base value.
        Map<String, Object> body = baseBody(vo);
        body.put(key, value);
        return body;
    }

    private static Map<String, Object> baseBody(SBMessageBaseVo vo) {
        Map<String, Object> body = new HashMap<>(16);
        body.put("messageId", vo.getMessageId());
        body.put("qyid", vo.getQybdid());
        body.put("nsrsbh", vo.getNsrsbh());
        body.put("businessId", vo.getBusinessId());
        body.put("declareType", vo.getType());
        // Both period ends are formatted by DateUtils.format before sending.
        body.put("skssqq", DateUtils.format(vo.getSkssqq()));
        body.put("skssqz", DateUtils.format(vo.getSkssqz()));
        return body;
    }

    private static Map<String, Object> companyBody(SBMessageBaseVo vo, IdentityData identityData) {
        // Starts from the base fields plus nsrmc; the login identity fields below are copied as
        // they are.
        Map<String, Object> body = baseBody(vo, "nsrmc", identityData.getNsrmc());
        body.put("dldq", identityData.getDldq());
        body.put("username", identityData.getUsername());
        body.put("password", identityData.getPassword());
        body.put("taxmanName", identityData.getTaxmanName());
        body.put("taxmanPwd", identityData.getTaxmanPwd());
        body.put("taxmanSfz", identityData.getTaxmanSfz());
        body.put("telephoneNum", identityData.getTelephoneNum());
        body.put("dlsf", identityData.getDlsf());
        body.put("loginType", identityData.getLoginType());
        return body;
    }

    /**
     * Posts the body and maps the reply; data other than text comes back as JSON text.
     */
    private static ApiResult post(String path, Map<String, Object> body) {
        try {
            // The path is appended straight onto the base URL, so every path passed in starts with
            // "/".
            String url = CommonInfoUtil.getCommonConfigInfo().get("yzf_base_url") + path;
            String response = String.valueOf(HttpUtil.doPost(url, null, body));
            LOGGER.info(String.format("yzf %s response: %s 纳税人识别号 %s", path, response, body.get("nsrsbh")));
            Map<String, Object> reply = JsonUtil.fromJson(response, Map.class);
            // An empty reply becomes a code "3" failure with a localised message.
            if (reply == null) {
                return CustomApiResult.dealResponse(null, ResManager.loadKDString("云帐房返回为空", "YzfDirectDeclareService_1",
                        "taxc-tsate-mservice", new Object[0]), "3", false);
            }
            Object data = reply.get("data");
            // For example, a data object {"url": ...} is sent on as its JSON text, while string
            // data passes through unchanged.
            if (data != null && !(data instanceof String)) {
                data = JsonUtil.toJson(data);
            }
            // String.valueOf turns a numeric code 4 into "4". success counts only when the reply
            // holds the Boolean true.
            return CustomApiResult.dealResponse(data, (String) reply.get("message"), String.valueOf(reply.get("code")),
                    Boolean.TRUE.equals(reply.get("success")));
        } catch (Exception e) {
            // Any exception, including a failed HTTP call or a parse error, becomes a code "3"
            // failure carrying the exception message.
            LOGGER.error("yzf " + path + " 处理异常：" + ExceptionUtil.toString(e));
            return CustomApiResult.dealResponse(null, String.format(ResManager.loadKDString("处理异常：%s",
                    "YzfDirectDeclareService_2", "taxc-tsate-mservice", new Object[0]), e.getMessage()), "3", false);
        }
    }
}
