/*
 * Syncs one tax org with the cloudcc orgInit endpoint and records the outcome locally. executor
 * ignores its argument and hands the constructor's map to dynSh. dynSh builds signed URL
 * parameters from the common config, posts the org fields through SzyhRequest and parses the JSON
 * reply. On code 200 it first upserts the shinfo row and then lets updateRecord write the status;
 * any other reply or any exception writes failure. One failedLog builder collects the user-facing
 * messages, is handed to UserSyncTask.uploadLog with the declare record, and is returned to the
 * caller under "failedLog".
 */
package kd.taxc.tsate.msmessage.task;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.ext.cloudcc.beans.UrlParams;
import kd.taxc.tsate.common.threadpools.Task;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.service.szyh.SzyhRequest;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Runs one tax-org sync against the cloudcc orgInit service: on success the org's shinfo row keeps
 * the remote org id; the newest TBSH declare record whose deallog is the tax number and the org's
 * dynsh row get "2" (success) or "3" (failure).
 */
public class ShSyncTask extends Task<Map<String, Object>> {
    private static final Log logger = LogFactory.getLog(ShSyncTask.class);
    private static final String VERSION = "1.0";
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String EXECUTE_TYPE = "TBSH";
    /**
     * Fields loaded for declare records; updateRecord writes only executestatus before handing the
     * record to UserSyncTask.uploadLog.
     */
    private static final String DECLARE_RECORD_SH = "id,executetype,executestatus,creator,createtime,channel,detaillog,deallog";
    /**
     * The constructor's map, the only input executor actually uses.
     */
    private final Map<String, Object> param;

    public ShSyncTask(Map<String, Object> params) {
        this.param = params;
    }

    @Override
    public Map<String, Object> executor(Map<String, Object> params) {
        // The map carries the StringBuilder itself, not its text, so callers get the live builder.
        Map<String, Object> map = new HashMap<>();
        StringBuilder failedLog = new StringBuilder();
        map.put("apiResult", dynSh(this.param, failedLog));
        map.put("failedLog", failedLog);
        return map;
    }

    /**
     * 同步税号
     */
    private static ApiResult dynSh(Map<String, Object> vo, StringBuilder failedLog) {
        // Returned as created; the outcome lives in failedLog and in the saved statuses.
        ApiResult apiResult = new ApiResult();
        // A missing OrgTaxNum becomes the text "null", which is then sent to the remote service
        // and used as the filter in updateRecord.
        String orgTaxNum = String.valueOf(vo.get("OrgTaxNum"));
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            urlParams.setSignatureNonce(UUID.randomUUID().toString());
            urlParams.setAccessKeyID(configMap.get("cloudcc_access_id"));
            // A missing cloudcc_base_url makes the StringBuilder constructor throw
            // NullPointerException, which lands in the catch and marks status "3".
            StringBuilder reqUrl = new StringBuilder(configMap.get("cloudcc_base_url")).append("/servyou/orgService/orgInit");
            UserSyncTask.buildSignature(urlParams, configMap.get("cloudcc_access_password"), reqUrl);
            Map<String, Object> params = new HashMap<>();
            params.put("OrgName", vo.get("OrgName"));
            params.put("OrgTaxNum", orgTaxNum);
            // The remote service gets szyh_org_id as OrgId, while the local org stays under vo's
            // OrgId and is used for shinfo and dynsh.
            params.put("OrgId", vo.get("szyh_org_id"));
            params.put("GroupId", configMap.get("cloudcc_access_group_id"));
            String response = SzyhRequest.doPost(reqUrl.toString(), null, params);
            logger.info(String.format("cloudcc dynSh resonse: %s 纳税人识别号 %s", response, orgTaxNum));
            // A blank reply becomes a null map, which takes the failure branch with an empty
            // message.
            Map<String, Object> responseMap = StringUtils.isBlank(response) ? null : JsonUtil.fromJson(response, Map.class);
            // Code is compared as text, so both the number 200 and the string "200" count as
            // success.
            if (responseMap != null && "200".equals(String.valueOf(responseMap.get("Code")))) {
                saveShInfo(vo, orgTaxNum, String.valueOf(responseMap.get("OrgId")));
                failedLog.append(String.format(ResManager.loadKDString("同步成功，纳税人识别号：%s", "ShSyncTask_0", "taxc-tsate-mservice", new Object[0]), orgTaxNum));
                // The status is written after saveShInfo, so if that save throws, the catch writes
                // "3" instead.
                updateRecord("2", vo, failedLog);
            } else {
                failedLog.append(String.format(ResManager.loadKDString("同步失败，纳税人识别号：%1$s %2$s", "ShSyncTask_1", "taxc-tsate-mservice", new Object[0]),
                        orgTaxNum, responseMap == null ? "" : responseMap.get("Message")));
                updateRecord("3", vo, failedLog);
            }
        } catch (Exception e) {
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), orgTaxNum));
            failedLog.append(String.format(ResManager.loadKDString("处理异常,纳税人识别号：%s", "ShSyncTask_2", "taxc-tsate-mservice", new Object[0]), orgTaxNum));
            // updateRecord runs inside the catch, so an exception from it leaves dynSh uncaught.
            updateRecord("3", vo, failedLog);
        }
        return apiResult;
    }

    /**
     * Upserts by tax number: an existing shinfo row is reused, otherwise a new one is created.
     */
    private static void saveShInfo(Map<String, Object> vo, String orgTaxNum, String remoteOrgId) {
        DynamicObject shInfo = BusinessDataServiceHelper.loadSingle("tsate_declare_shinfo", "id,org,orgtaxnum,orgid",
                new QFilter[]{new QFilter("orgtaxnum", "=", orgTaxNum)});
        if (shInfo == null) {
            shInfo = BusinessDataServiceHelper.newDynamicObject("tsate_declare_shinfo");
        }
        shInfo.set("org", vo.get("OrgId"));
        shInfo.set("orgtaxnum", orgTaxNum);
        shInfo.set("orgid", remoteOrgId);
        SaveServiceHelper.save(new DynamicObject[]{shInfo});
    }

    /**
     * Status codes are "2" or "3"; the string goes to the record, and its int value goes to dynsh.
     */
    private static void updateRecord(String status, Map<String, Object> vo, StringBuilder log) {
        // createtime desc puts the newest matching record first, and only that one is updated;
        // older records keep their status.
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record", DECLARE_RECORD_SH, new QFilter[]{
                new QFilter("deallog", "=", String.valueOf(vo.get("OrgTaxNum"))).and("executetype", "=", EXECUTE_TYPE)}, "createtime desc");
        if (records.length > 0) {
            DynamicObject record = records[0];
            record.set("executestatus", status);
            UserSyncTask.uploadLog(log, record);
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
        // dynsh is matched by the local org id, not by tax number, and is skipped when there is no
        // such row.
        DynamicObject dynSh = BusinessDataServiceHelper.loadSingle("tsate_declare_dynsh", "id,org,nsrsbh,status,channel,creator",
                new QFilter[]{new QFilter("org", "=", vo.get("OrgId"))});
        if (dynSh != null) {
            dynSh.set("status", Integer.parseInt(status));
            SaveServiceHelper.save(new DynamicObject[]{dynSh});
        }
    }
}
