/*
 * Moves permission assignments for a fixed set of permission items from the entity
 * "tsate_declare_query_list" to "tsate_multideclare_list". afterExecuteSqlWithResult looks up
 * PermissionServiceHelper.appendPermItemAuthUpgrade by reflection and passes it the static mapping
 * list. If the platform lacks that method, it falls back to upgradePermItemBySql, which rewrites
 * five permission tables directly with batched SQL scoped to the "basedata" application. A helper
 * result that is not OK is reported as a failure with the helper's process text; any other
 * exception is logged and rethrown as a KDBizException.
 */
package kd.taxc.tsate.upgrade;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 申报清单查询权限项升级服务
 *
 */
public class DeclareQueryListPremUpdateService implements IUpgradeService {

    private static final String OLD_NUMBER = "tsate_declare_query_list";
    private static final String NEW_NUMBER = "tsate_multideclare_list";

    private static final Log logger = LogFactory.getLog(DeclareQueryListPremUpdateService.class);
    /**
     * Each row is {old entity, old item id, new entity, new item id, null}; in every row the item
     * id is the same on both sides, so only the entity number changes.
     */
    private static List<Object[]> oldEntPerItem2NewMapList = new ArrayList<>(10);

    static {

        oldEntPerItem2NewMapList.add(new Object[]{OLD_NUMBER, "1Z3WJSE25I8S", NEW_NUMBER, "1Z3WJSE25I8S", null});
        oldEntPerItem2NewMapList.add(new Object[]{OLD_NUMBER, "1Z3WMJIE083O", NEW_NUMBER, "1Z3WMJIE083O", null});
        oldEntPerItem2NewMapList.add(new Object[]{OLD_NUMBER, "1Z3WPHJ+WBVP", NEW_NUMBER, "1Z3WPHJ+WBVP", null});
        oldEntPerItem2NewMapList.add(new Object[]{OLD_NUMBER, "1Z3WS7NLCZOW", NEW_NUMBER, "1Z3WS7NLCZOW", null});
        oldEntPerItem2NewMapList.add(new Object[]{OLD_NUMBER, "1Z3WQVPPVWEN", NEW_NUMBER, "1Z3WQVPPVWEN", null});
        oldEntPerItem2NewMapList.add(new Object[]{OLD_NUMBER, "1Z3WTR2R70P0", NEW_NUMBER, "1Z3WTR2R70P0", null});
        oldEntPerItem2NewMapList.add(new Object[]{OLD_NUMBER, "23W=4I4PKKA4", NEW_NUMBER, "23W=4I4PKKA4", null});
        oldEntPerItem2NewMapList.add(new Object[]{OLD_NUMBER, "2I9VL==FVVUS", NEW_NUMBER, "2I9VL==FVVUS", null});
        oldEntPerItem2NewMapList.add(new Object[]{OLD_NUMBER, "2PLSQTAWP+FZ", NEW_NUMBER, "2PLSQTAWP+FZ", null});
        oldEntPerItem2NewMapList.add(new Object[]{OLD_NUMBER, "2I9VE/1DQT99", NEW_NUMBER, "2I9VE/1DQT99", null});
        oldEntPerItem2NewMapList.add(new Object[]{OLD_NUMBER, "47150e89000000ac", NEW_NUMBER, "47150e89000000ac", null});
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result level is set to "warning" before either path runs.
        result.setEl("warning");
        try {
            logger.info("税企直连一件报税权限升级开始");
            long start = System.currentTimeMillis();

            try {
                StringBuilder pProcessInfo = new StringBuilder();
                // Looked up reflectively so that a platform without this method raises
                // NoSuchMethodException and takes the SQL fallback instead of failing; invoke uses
                // a null target because the method is called as static.
                Method appendPermItemAuthUpgrade = PermissionServiceHelper.class.getMethod("appendPermItemAuthUpgrade", List.class, StringBuilder.class);
                PermResult upgradeResult = (PermResult) appendPermItemAuthUpgrade.invoke(null, oldEntPerItem2NewMapList, pProcessInfo);
                if (upgradeResult.isOk()) {
                    result.setSuccess(true);
                } else {
                    result.setSuccess(false);
                    // pProcessInfo holds whatever text the helper appended while processing, and
                    // it becomes the error info.
                    result.setErrorInfo(pProcessInfo.toString());
                }
            } catch (NoSuchMethodException e) {
                logger.error("PermissionServiceHelper.appendPermItemAuthUpgrade，数据升级失败：" + e.getMessage(), e);
                upgradePermItemBySql();
                // The fallback always reports success, whether or not any rows matched or the
                // application id was found.
                result.setSuccess(true);
            }

            logger.info("税企直连一件报税权限升级，总体耗时：" + (System.currentTimeMillis() - start));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("税企直连一件报税权限升级-升级程序升级执行异常。", e);
            throw new KDBizException("TaxOrgViewPermItemUpgradeService erro:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    private void upgradePermItemBySql() {
        // Without a "basedata" application id, no table is touched and the fallback returns
        // quietly.
        String bizAppId = getBizappByNum("basedata");
        if (StringUtils.isEmpty(bizAppId)) {
            return;
        }
        DBRoute dbRoute = DBRoute.of("sys");
        List<Object[]> permitemParamList = new ArrayList<>(10);
        Object[] objects = null;
        Object[] permitemObject = null;
        int size = oldEntPerItem2NewMapList.size();
        for (int i = 0; i < size; i++) {
            objects = oldEntPerItem2NewMapList.get(i);
            //set 新实体、新权限项 where 旧实体、旧权限项
            permitemObject = new Object[5];
            permitemObject[0] = objects[2];
            permitemObject[1] = objects[3];
            permitemObject[2] = objects[0];
            permitemObject[3] = objects[1];
            permitemObject[4] = bizAppId;
            permitemParamList.add(permitemObject);
        }
        //用户权限
        String userpermdetailSQL = "update t_perm_userpermdetail set FENTITYTYPEID = ?,fpermitemid = ? WHERE FENTITYTYPEID = ? and fpermitemid = ? and fbizappid=?";
        // The same parameter list is reused for all five tables, which are updated one after
        // another on the "sys" route.
        DB.executeBatch(dbRoute, userpermdetailSQL, permitemParamList);
        //角色功能权限
        String rolepermdetialSQL = "update t_perm_rolepermdetial set FENTITYTYPEID = ?,fpermitemid = ? WHERE FENTITYTYPEID = ? and fpermitemid = ? and fbizappid=?";
        DB.executeBatch(dbRoute, rolepermdetialSQL, permitemParamList);
        //禁用权限
        String disfunpermSQL = " update t_perm_disfunperm  set FENTITYTYPEID = ?,fpermitemid = ? WHERE FENTITYTYPEID = ? and fpermitemid = ? and fbizappid=?";
        DB.executeBatch(dbRoute, disfunpermSQL, permitemParamList);
        //业务角色
        String bizrolepermSQL = "update t_perm_bizroleperm set FENTITYTYPEID = ?,fpermitemid = ? WHERE FENTITYTYPEID = ? and fpermitemid = ? and fbizappid=?";
        DB.executeBatch(dbRoute, bizrolepermSQL, permitemParamList);
        //业务角色禁用权限
        String bizroledispermSQL = "update t_perm_bizroledisperm set FENTITYTYPEID = ?,fpermitemid = ? WHERE FENTITYTYPEID = ? and fpermitemid = ? and fbizappid=?";
        DB.executeBatch(dbRoute, bizroledispermSQL, permitemParamList);
    }

    /**
     * Returns the id, as a string, of the first "bos_devportal_bizapp" row with this number, or
     * null when the query returns nothing.
     */
    public static String getBizappByNum(String num) {
        QFilter bizappidQfilter = new QFilter("number", "=", num);
        DynamicObjectCollection bizappObj = QueryServiceHelper.query("bos_devportal_bizapp", "id", new QFilter[]{bizappidQfilter});
        if (bizappObj == null || bizappObj.size() == 0)
            return null;
        return bizappObj.get(0).getString("id");
    }


}
