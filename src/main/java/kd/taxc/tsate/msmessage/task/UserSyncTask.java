/*
 * Registers one user with the remote cloudcc user service and records the outcome locally.
 * executor runs dynUser on the map given to the constructor. dynUser reads the endpoint and
 * credentials from the common config, signs the URL through buildSignature and posts the user
 * fields. On a 200 code, dealResponse stores the returned user id in tsate_declare_userinfo.
 * Except when the parsed response is null, each outcome ends in updateRecord, which marks the
 * matching TBYH declare record and the user's tsate_declare_dynuser row with "2" for success or
 * "3" for failure, and passes the message to uploadLog to be stored as a text file.
 */
package kd.taxc.tsate.msmessage.task;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.ext.cloudcc.beans.UrlParams;
import kd.taxc.tsate.common.ext.cloudcc.utils.HttpUtils;
import kd.taxc.tsate.common.ext.cloudcc.utils.Md5Utils;
import kd.taxc.tsate.common.threadpools.Task;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.service.szyh.SzyhRequest;

import org.apache.commons.lang3.time.DateFormatUtils;

public class UserSyncTask extends Task<Map<String, Object>> {
    private static Log logger = LogFactory.getLog(UserSyncTask.class);
    private static final String VERSION = "1.0";
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String DYN_USER = "dynuser";
    private static final String DECLARE_RECORD_YH = "id,executetype,executestatus,creator,createtime,channel,detaillog,deallog";
    private static final String DECLARE_DYNYH = "id,user,status,channel";
    /**
     * The constructor's map must hold UserName, UserId, OrgId and deallog, because dynUser and
     * updateRecord call toString on these values and a missing key raises a NullPointerException.
     */
    private Map<String, Object> param;

    public List<Map<String, Object>> getValue() {
        return null;
    }

    public UserSyncTask(Map<String, Object> params) {
        this.param = params;
    }

    /**
     * The params argument is not read; the task works on the map stored by the constructor and
     * returns the ApiResult and the failure log builder under the keys apiResult and failedLog.
     */
    @Override
    public Map<String, Object> executor(Map<String, Object> params) {
        logger.info("开始执行:" + Thread.currentThread().getName());
        Map<String, Object> map = new HashMap<>();
        StringBuilder failedLog = new StringBuilder();
        //同步用户
        ApiResult apiResult = dynUser(this.param, failedLog);
        map.put("apiResult", apiResult);
        map.put("failedLog", failedLog);
        return map;
    }

    /**
     * 同步用户
     **/
    public static ApiResult dynUser(Map<String, Object> vo, StringBuilder failedLog) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            //地址
            String baseUrl = configMap.get("cloudcc_base_url");
            StringBuilder url = new StringBuilder(baseUrl).append("/servyou/userService/userInit");
            String reqUrl = url.toString();
            logger.info(reqUrl);
            //key
            String accessKeyId = configMap.get("cloudcc_access_id");
            String userName = vo.get("UserName").toString();
            String groupId = configMap.get("cloudcc_access_group_id");
            String orgId = vo.get("OrgId").toString();
            String authorityType = configMap.get("cloudcc_access_athoritytpe");
            String userid = vo.get("UserId").toString();
            //构建完整请求地址
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            //秘钥secret
            String password = configMap.get("cloudcc_access_password");
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            // The timestamp is the current time rendered in the GMT+08:00 zone, and the nonce is a
            // fresh random UUID, so each call signs a different query string.
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            urlParams.setSignatureNonce(UUID.randomUUID().toString());
            urlParams.setAccessKeyID(accessKeyId);
            // This must run after the four fields above are set, because the signature covers the
            // query string built from them; it appends "?" and the signed query to
            // reqStringBuilder.
            buildSignature(urlParams, password, reqStringBuilder);
            //构建请求参数
            Map<String, Object> params = new HashMap<>();
            params.put("UserName", userName);
            params.put("GroupId", groupId);
            params.put("UserId", userid);
            params.put("OrgId", "");
            params.put("AthorityTpe", authorityType);
            logger.info(params.toString());
            // The full signed URL is posted with params as the request body.
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, params);
            logger.info(String.format("cloudcc dynUser resonse: %s 登录名 %s", response, userName));

            // A blank or null response counts as failure: the record and the user are marked "3"
            // and the still-empty ApiResult is returned.
            if (StringUtils.isBlank(response)) {
                String msg = String.format(ResManager.loadKDString("同步用户任务状态返回为空,用户工号：%s", "UserSyncTask_0", "taxc-tsate-mservice", new Object[0]), vo.get("UserName"));
                updateRecord("3", vo, msg);
                return apiResult;
            }

            // The response is parsed as a generic map; dealResponse reads its Code and, on
            // success, its UserId.
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            apiResult = dealResponse(responseMap, vo, DYN_USER);
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 登录名 %s", e.getMessage(), vo.get("UserName").toString()));

            String msg = String.format(ResManager.loadKDString("处理异常,用户工号：%s", "UserSyncTask_1", "taxc-tsate-mservice", new Object[0]), vo.get("UserName"));
            updateRecord("3", vo, msg);
        }
        return apiResult;
    }

    /**
     * Code is compared as a string, so both a numeric 200 and the text "200" count as success; a
     * null map leaves every status untouched.
     */
    private static ApiResult dealResponse(Map<String, Object> responseMap, Map<String, Object> vo, String key) throws InterruptedException {
        ApiResult apiResult = new ApiResult();
        if (responseMap != null) {
            if ("200".equals(String.valueOf(responseMap.get("Code")))) {
                // The local user info is looked up by login number; the first match is updated,
                // otherwise a new row with a generated id is created, so repeated syncs of one
                // user reuse an existing row.
                DynamicObject[] users = BusinessDataServiceHelper.load("tsate_declare_userinfo", "id,number,userid", new QFilter[]{
                        new QFilter("number", "=", vo.get("UserName").toString())
                });
                DynamicObject userInfo = null;
                if (users != null && users.length > 0) {
                    userInfo = users[0];
                } else {
                    userInfo = BusinessDataServiceHelper.newDynamicObject("tsate_declare_userinfo");
                    userInfo.set("id", DB.genLongId("tsate_declare_userinfo"));
                }
                userInfo.set("number", vo.get("UserName").toString());

                // The remote UserId is stored as text; a success response without UserId throws
                // here, and dynUser's catch turns that into status "3".
                userInfo.set("userid", responseMap.get("UserId").toString());
                SaveServiceHelper.save(new DynamicObject[]{userInfo});

                String msg = String.format(ResManager.loadKDString("同步成功，用户工号：%s", "UserSyncTask_2", "taxc-tsate-mservice", new Object[0]), vo.get("UserName"));
                updateRecord("2", vo, msg);
            } else {

                // Any code other than 200 marks failure; the message carries only the user number,
                // not the remote code or text.
                String msg = String.format(ResManager.loadKDString("用户工号：%s", "UserSyncTask_3", "taxc-tsate-mservice", new Object[0]), vo.get("UserName"));
                updateRecord("3", vo, msg);
            }
        }
        return apiResult;
    }

    /**
     * status is "2" after a successful sync and "3" after a failure in this class's calls.
     */
    private static void updateRecord(String status, Map<String, Object> vo, String message) {
        // This takes the newest TBYH record whose deallog equals vo's deallog. uploadLog then
        // rewrites deallog to "FILE:" plus the url, and vo follows it, so a later call still
        // finds the record.
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record", DECLARE_RECORD_YH, new QFilter[]{
                new QFilter("deallog", "=", vo.get("deallog").toString()).and("executetype", "=", "TBYH")}, "createtime desc");

        //上传云空间
        records[0].set("executestatus", status);
        // uploadLog may replace deallog with "FILE:" plus the uploaded url, so the save must
        // follow it for that value to persist.
        uploadLog(new StringBuilder(message), records[0]);
        //调整单据状态
        SaveServiceHelper.save(new DynamicObject[]{records[0]});
        vo.put("deallog", records[0].getString("deallog"));

        //更新用户同步状态
        DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id", new QFilter[]{
                new QFilter("number", "=", vo.get("UserName"))});
        // Both the bos_user row and its tsate_declare_dynuser row must exist; if either lookup
        // finds nothing, the following call fails.
        DynamicObject dynUser = BusinessDataServiceHelper.loadSingle("tsate_declare_dynuser", DECLARE_DYNYH, new QFilter[]{
                new QFilter("user", "=", user.getLong("id"))});
        dynUser.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{dynUser});
    }

    /**
     * The access key secret is the password encoded by Md5Utils.getEncode. getSignature signs the
     * query string of the parameters as they stood before setSignature. The URL then gets "?" plus
     * the query rebuilt with the signature included.
     */
    static void buildSignature(UrlParams urlParams, String passWord, StringBuilder url) throws UnsupportedEncodingException {
        String urlParam = HttpUtils.buildUrlParams(urlParams);
        String accessKeySecret = Md5Utils.getEncode(passWord.getBytes("UTF-8"));
        String signature = Md5Utils.getSignature(urlParam.getBytes("UTF-8"), accessKeySecret.getBytes("UTF-8"));
        urlParams.setSignature(signature);
        url.append("?").append(HttpUtils.buildUrlParams(urlParams));
    }

    /**
     * 上传日志，并赋值到日志附件字段
     */
    static void uploadLog(StringBuilder log, DynamicObject dynamicObject) {
        // The message is written as UTF-8 bytes, and try-with-resources closes the stream; an
        // IOException is only logged and leaves deallog unchanged.
        try (InputStream is = new ByteArrayInputStream(log.toString().getBytes(StandardCharsets.UTF_8))) {
            String recordId = dynamicObject.getString("id");
            // A record without an id is left as it is: no log detail, no upload, and deallog keeps
            // its old value.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(recordId)) {
                //任务日志详情设值
                TsateDeclareRecordBusiness.setLogDetail(dynamicObject, log);
                //上传云空间
                String storePath = "/taxc/tsate/msg/" + dynamicObject.getString("id");
                // The file is stored as /taxc/tsate/msg/<id>.txt, so id 123 gives
                // /taxc/tsate/msg/123.txt and a later upload for the same record uses the same
                // path.
                String url = FileUploadUtils.upload(storePath + ".txt", dynamicObject.getString("id") + ".txt", is);
                //任务日志附件deallog字段设值
                dynamicObject.set("deallog", "FILE:" + url);
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }
}
