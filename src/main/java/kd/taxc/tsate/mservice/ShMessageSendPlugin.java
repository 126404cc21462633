/*
 * Synchronizes tax numbers for a set of tax orgs by submitting one ShSyncTask per org to the
 * shared thread pool and then blocking on all of them. The flag decides how each task's parameter
 * map is built: submit sends an empty szyh_org_id, while retry first reads tsate_declare_shinfo by
 * unified social code to reuse a stored org id. Any Throwable, including a missing flag or a task
 * failure, lands in one catch that rewrites and saves the given tsate_declare_record rows and the
 * orgs' tsate_declare_dynsh rows. A flag matching neither value submits nothing and answers
 * success.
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
import kd.taxc.tsate.msmessage.task.ShSyncTask;

/**
 * 同步税号服务接口
 */
public class ShMessageSendPlugin implements IBillWebApiPlugin {

    private final static Log LOGGER = LogFactory.getLog(ShMessageSendPlugin.class);

    private static final String BASTAX_TAXORG = "bastax_taxorg";
    /**
     * Fields loaded per tax org: name and unifiedsocialcode feed the task parameters, and id
     * becomes OrgId.
     */
    private static final String ID_NUMBER_NAME_TAXPAYER_CODE = "id,number,name,taxpayer,unifiedsocialcode";
    private static final String CHANNEL = "channel";
    private static final String ORG = "org";
    private static final String NSRSBH = "nsrsbh";
    private static final String UNIFIEDSOCIAL_CODE = "unifiedsocialcode";
    private static final String STATUS = "status";
    /**
     * Fields loaded for the declare records that are rewritten on failure.
     */
    private static final String DECLARE_RECORD_CS = "id,org,executetype,executestatus,creator,createtime,channel,detaillog,deallog";


    /**
     * Starts one ShSyncTask per tax org in orgids, chosen by flag, then waits for all of them. A
     * Throwable thrown before or by the waiting loop marks the given records and the orgs' dynsh
     * rows as failed and answers fail.
     */
    @Override
    public ApiResult doCustomService(final Map<String, Object> params) {
        LOGGER.info(ResManager.loadKDString("同步税号请求参数：", "ShMessageSendPlugin_0", "taxc-tsate-mservice", new Object[0]) + params);
        final ApiResult result = new ApiResult();
        try {
            result.setSuccess(true);
            result.setErrorCode(ErrorCode.SUCCESS.getCode());
            // 获得状态
            StringBuilder failedLog = new StringBuilder();
            // A request without flag throws here, which goes straight to the failure handling.
            String key = params.get("flag").toString();
            // 获得组织
            Object orgids = params.get("orgids");
            // 获得组织的信息
            DynamicObject[] orgs = BusinessDataServiceHelper.load(BASTAX_TAXORG, ID_NUMBER_NAME_TAXPAYER_CODE,
                    new QFilter[] { new QFilter("id", "in", orgids) });
            // Each entry is a future whose result is another future; both levels are waited on
            // below.
            List<Future<Future<Map<String, Object>>>> futureList = new ArrayList<>();
                if ("syn_sh_submit".equals(key)) {
                    for (DynamicObject org : orgs) {
                        final Map<String, Object> mparams = new HashMap<String, Object>();
                        mparams.put("OrgId", org.getString("id"));
                        // On submit no stored org id is sent, so every task gets an empty
                        // szyh_org_id.
                        mparams.put("szyh_org_id", "");
                        // OrgName is the org's name and OrgTaxNum its unified social credit code,
                        // the key the retry path looks shinfo up by.
                        mparams.put("OrgName", org.getString("name"));
                        mparams.put("OrgTaxNum", org.getString(UNIFIEDSOCIAL_CODE));
                        mparams.put("flag", key);
                        // 提交多线程
                        futureList.add(ThreadPoolsService.getInstance().submitCountFuture(new ShSyncTask(mparams)));
                    }
                } else if ("syn_sh_retry".equals(key)) {
                    // 重试时按统一社会信用代码查出已记录的组织标识
                    List<Object> unifiedsocialcode = Arrays.stream(orgs).map(e -> e.get(UNIFIEDSOCIAL_CODE)).collect(Collectors.toList());
                    // Only shinfo rows whose orgtaxnum matches one of the orgs' codes are loaded.
                    DynamicObject[] shInfos = BusinessDataServiceHelper.load("tsate_declare_shinfo", "id,org,orgtaxnum,orgid",
                            new QFilter[] { new QFilter("orgtaxnum", "in", unifiedsocialcode) });
                    Map<String, String> map = new HashMap<>(shInfos.length);
                    for (DynamicObject shInfo : shInfos) {
                        // Keyed by tax number; when two rows share one, the later row loaded
                        // replaces the earlier id.
                        map.put(shInfo.getString("orgtaxnum"), shInfo.getString("orgid"));
                    }
                    for (DynamicObject org : orgs) {
                        final Map<String, Object> mparams = new HashMap<String, Object>();
                        mparams.put("OrgName", org.getString("name"));
                        mparams.put("OrgTaxNum", org.getString(UNIFIEDSOCIAL_CODE));
                        mparams.put("flag", key);
                        mparams.put("OrgId", org.getString("id"));
                        // An org with no shinfo row gets an empty szyh_org_id, the same as on
                        // submit.
                        if (map.get(org.getString(UNIFIEDSOCIAL_CODE)) != null) {
                            mparams.put("szyh_org_id", map.get(org.getString(UNIFIEDSOCIAL_CODE)));
                        } else {
                            mparams.put("szyh_org_id", "");
                        }
                        futureList.add(ThreadPoolsService.getInstance().submitCountFuture(new ShSyncTask(mparams)));
                    }
                }
                // This blocks on each task in submission order. A failed task or an interruption
                // reaches the outer catch after the loop; once interrupted, the flag is kept and
                // the tasks not yet done are no longer waited for.
                Throwable failure = null;
                for (Future<Future<Map<String, Object>>> future : futureList) {
                    try {
                        // Waits first for the outer future and then for the future it yields, so a
                        // task counts as done only when the inner one finishes.
                        future.get().get();
                    } catch (InterruptedException | ExecutionException e) {
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        // Each failure overwrites the previous one, so the one rethrown is the
                        // last in submission order.
                        failure = e;
                    }
                }
                if (failure != null) {
                    throw failure;
                }
        } catch (Throwable ex) {
            // The fail result is set first. The status rewrites below run inside the catch, so an
            // exception from them escapes this method.
            result.setSuccess(false);
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(ResManager.loadKDString("同步税号失败：", "ShMessageSendPlugin_2", "taxc-tsate-mservice", new Object[0]) + ex.getMessage());
            // Read again from the map because the try block's variable is out of scope here.
            Object orgids = params.get("orgids");
            // 获得流程
            Object recordIds = params.get("records");
            // 将当前流程的状态改为失败
            DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record", DECLARE_RECORD_CS,
                    new QFilter[] { new QFilter("id", "in", recordIds) });
            // Each loaded record's executestatus is set to the string "3", while the dynsh rows
            // below receive the integer 3.
            Arrays.stream(records).forEach(o -> o.set("executestatus", "3"));
            // The new deallog is the localized template with the old deallog inserted as its
            // argument, so the previous text is kept inside the new one.
            Arrays.stream(records).forEach(o -> o.set("deallog", ResManager.loadKDString("同步失败，纳税识别号：%1$s", "ShMessageSendPlugin_1", "taxc-tsate-mservice", new Object[] { o.get("deallog") })));
            // Records and dynsh rows are saved in two separate calls.
            SaveServiceHelper.save(records);
            // 获得组织的信息将组织的信息改为失败
            DynamicObject[] dynShs = BusinessDataServiceHelper.load("tsate_declare_dynsh", "id,org,nsrsbh,status,channel,creator",
                    new QFilter[] { new QFilter(ORG, "in", orgids) });
            // Every dynsh row of the requested orgs is rewritten, whichever org's task failed.
            Arrays.stream(dynShs).forEach(o -> o.set(STATUS, 3));
            SaveServiceHelper.save(dynShs);
        }
        return result;
    }

}
