/*
 * Handles a web API call that syncs platform users to a third party. It loads the bos_user rows
 * for user_ids and submits one UserSyncTask per user to the shared thread pool. The flag parameter
 * decides how each task's parameters are built. It then waits on every task. Any exception marks
 * the listed declare records and the dynamic user rows with status "3" and returns a failure
 * result.
 */
package kd.taxc.tsate.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.threadpools.ThreadPoolsService;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.task.UserSyncTask;

/**
 * 同步用户
 * 同步账号信息给第三方
 */
public class UserMessageSendPlugin implements IBillWebApiPlugin {
    private static final Log LOGGER = LogFactory.getLog(UserMessageSendPlugin.class);
    private static final String SYN_USER = "synuser";
    private static final String RETRY_SYN_USER = "retrysynuser";
    private static final String USER_IDS = "user_ids";
    private static final String USER_ID = "userid";
    private static final String DECLARE_RECORD_CS = "id,org,executetype,executestatus,creator,createtime,channel,detaillog,deallog";
    private static final String DECLARE_RECORD_YH = "id,executetype,executestatus,creator,createtime,channel,detaillog,deallog";

    /*
    同步用户信息到第三方
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        LOGGER.info(ResManager.loadKDString("同步用户请求参数：","UserMessageSendPlugin_0","taxc-tsate-mservice",new Object[]{})+params);
        ApiResult result = new ApiResult();
        try {
            // The catch below answers fail and records the failure on the declare records and
            // dynamic user rows.
            result.setSuccess(true);
            result.setErrorCode(ErrorCode.SUCCESS.getCode());
            StringBuilder errCodeList = new StringBuilder();
            // A missing flag throws NullPointerException here, which the catch turns into a
            // failure result.
            String key = params.get("flag").toString();
            Object userids = params.get(USER_IDS);
            // The user_ids value goes into the "in" filter as given, so its shape is whatever the
            // caller sent.
            DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,name,number,username,phone", new QFilter[]{new QFilter("id", "in", userids)});
            // submitCountFuture yields a Future whose result is itself a Future, so each entry is
            // resolved with two get calls below.
            List<Future<Future<Map<String, Object>>>> futureList = new ArrayList<>();
            // With a flag other than the two handled values, no task is submitted and the result
            // stays successful.
            if ("syn_user_submit".equals(key)) {
                for (DynamicObject user : users) {
                    Map<String, Object> mparams = new HashMap<>();
                    mparams.put("UserName", user.getString("number"));//用户工号
                    mparams.put("OrgId", "");//公司组织ID
                    mparams.put("UserId", "");//用户ID
                    // On first submit, deallog carries the user's id; on retry it carries the work
                    // number instead.
                    mparams.put("deallog", user.getString("id"));
                    futureList.add(ThreadPoolsService.getInstance().submitCountFuture(new UserSyncTask(mparams)));
                }

            } else if ("syn_user_retry".equals(key)) {
                List<Object> numbers = Arrays.stream(users).map(user -> user.get("number")).collect(Collectors.toList());
                // Rows already synced are matched to the loaded users by work number, not by user
                // id.
                DynamicObject[] userInfos = BusinessDataServiceHelper.load("tsate_declare_userinfo", "id,number,userid", new QFilter[]{new QFilter("number", "in", numbers)});

                //工号到已同步用户ID的映射
                Map<String, String> map = new HashMap<>(userInfos.length);
                for (DynamicObject userInfo : userInfos) {
                    // If two rows share a number, the later row's userid wins.
                    map.put(userInfo.getString("number"), userInfo.getString("userid"));
                }

                for (DynamicObject user : users) {
                    Map<String, Object> mparams = new HashMap<>();
                    mparams.put("OrgId", "");
                    mparams.put("UserName", user.getString("number"));
                    mparams.put("deallog", user.getString("number"));
                    // Users with no stored userid are retried with an empty UserId, the same as a
                    // first submit.
                    if (map.get(user.getString("number")) != null) {
                        mparams.put("UserId", map.get(user.getString("number")));
                    } else {
                        mparams.put("UserId", "");
                    }
                    futureList.add(ThreadPoolsService.getInstance().submitCountFuture(new UserSyncTask(mparams)));
                }
            }
            // A failed task for one user does not stop the wait for the remaining users; it
            // reaches the catch below after the loop. An interruption keeps the flag, so the
            // tasks not yet done are no longer waited for.
            Throwable failure = null;
            for (Future<Future<Map<String, Object>>> future : futureList) {
                try {
                    // The outer get waits until the task is submitted; the inner get waits for the
                    // sync result itself.
                    future.get().get();
                } catch (InterruptedException | ExecutionException e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    failure = e;
                }
            }
            if (failure != null) {
                // Only the last failure seen is rethrown, so the error message names one failure
                // even when several tasks failed.
                throw failure;
            }
        } catch (Throwable e) {
            result.setSuccess(false);
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(ResManager.loadKDString("同步用户失败：","UserMessageSendPlugin_2","taxc-tsate-mservice",new Object[]{})+e.getMessage());
            Object userids = params.get(USER_IDS);
            Object recordIds = params.get("records");

            //更改申报记录状态
            DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record", "id,org,executetype,executestatus,creator,createtime,channel,detaillog,deallog", new QFilter[]{new QFilter("id", "in", recordIds)});
            Arrays.stream(records).forEach(record -> record.set("executestatus", "3"));
            // The new deallog is the failure text formatted with the record's previous deallog. A
            // record whose deallog held "E01" becomes "同步失败，工号：E01".
            Arrays.stream(records).forEach(record -> record.set("deallog", ResManager.loadKDString("同步失败，工号：%1$s","UserMessageSendPlugin_1","taxc-tsate-mservice",new Object[]{record.get("deallog")})));
            SaveServiceHelper.save(records);
            //更改动态用户状态
            DynamicObject[] dynUsers = BusinessDataServiceHelper.load("tsate_declare_dynuser", "id,user,status,channel,createtime,creator", new QFilter[]{new QFilter("user", "in", userids)});
            Arrays.stream(dynUsers).forEach(dynUser -> dynUser.set("status", "3"));
            SaveServiceHelper.save(dynUsers);
        }
        return result;
    }
}
