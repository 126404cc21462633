/*
 * Fills in missing tax-period start and end dates on voucher rows in t_tsate_sbpz_admin during an
 * upgrade. afterExecuteSqlWithResult runs three steps in order: queryNeedUpgrade reads rows that
 * have fsbqj but no fskssqq, updateSssq works out each row's start and end dates from fsbqj, and
 * batchSave writes them back in one batch keyed by fid. Rows pass between the steps as maps with
 * string keys, so a key written in one method must match the key read in the next. Only rows still
 * missing fskssqq are selected, so a second run touches only rows that an earlier run skipped.
 */
package kd.taxc.tsate.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tsate.business.TsateChannelDbBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;

/**
 * 申报凭证数据所属税款起止期的升级脚本类
 *
 */
public class SbpzSssqUpgradeService implements IUpgradeService {

    private static Log LOGGER = LogFactory.getLog(SbpzSssqUpgradeService.class);

    //获取算法SbpzSssqUpgradeService
    private static final String ALGOKEY = "SbpzSssqUpgradeService";
    /**
     * Route key used both to read the vouchers and to run the batch update, so both steps hit the
     * same database.
     */
    private static final String DBKEY_TAX = "taxc";
    /**
     * fdatasource value that sends a record through the channel-supplier lookup; any other value,
     * including null, goes straight to the same-month rule.
     */
    private static final String DATASOURCE_DOWNLOAD = "1";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result starts out marked successful with the success log text; only the catch block
        // below replaces the log.
        UpgradeResult up = new UpgradeResult();
        up.setSuccess(true);
        up.setLog(ResManager.loadKDString( "申报凭证所属税期属性升级成功", "SbpzSssqUpgradeService_0", "taxc-tsate-mservice", new Object[0]));
        LOGGER.info(ResManager.loadKDString("SbpzSssqUpgradeService申报凭证升级所属税期字段，开始升级", "SbpzSssqUpgradeService_1", "taxc-tsate-mservice", new Object[0]));
        // The steps must run in this order, because each one consumes the list the previous one
        // built. The derived list can be shorter than the queried one, since updateSssq drops rows
        // that get no dates.
        try {
            List<Map<String,Object>> list  = queryNeedUpgrade();
            LOGGER.info(ResManager.loadKDString("需要升级的数量", "SbpzSssqUpgradeService_2", "taxc-tsate-mservice", new Object[0]) + list.size());
            List<Map<String,Object>> info = updateSssq(list);
            LOGGER.info(ResManager.loadKDString("实际升级数量", "SbpzSssqUpgradeService_3", "taxc-tsate-mservice", new Object[0]) + info.size());
            batchSave(info);
            LOGGER.info(ResManager.loadKDString("升级结束", "SbpzSssqUpgradeService_4", "taxc-tsate-mservice", new Object[0]));
        } catch (Exception e) {
            // Any exception from the query, the date derivation or the batch save ends up here,
            // and the exception text is appended to the log message.
            up.setSuccess(true);
            up.setLog(ResManager.loadKDString( "申报凭证所属税期属性升级失败：", "SbpzSssqUpgradeService_5", "taxc-tsate-mservice", new Object[0]) + ExceptionUtil.toString(e));
            LOGGER.error(ResManager.loadKDString( "申报凭证所属税期属性升级失败：", "SbpzSssqUpgradeService_5", "taxc-tsate-mservice", new Object[0]) + ExceptionUtil.toString(e));
        }
        return up;
    }

    /**
     * Builds one map per selected row with the keys sbqj, id, orgid, declaretypeid,
     * declaretypenumber and datasource. These are the keys updateSssq reads.
     */
    private List<Map<String,Object>> queryNeedUpgrade(){
        List<Map<String,Object>> target = new ArrayList<>(8);
        StringBuilder sql = new StringBuilder("select t1.fid,t1.fdatasource ,t1.fsbqj,t1.forgid,t1.fdeclaretype,t2.fnumber");
        sql.append(" from t_tsate_sbpz_admin t1");
        // A left join keeps vouchers whose fdeclaretype has no t_tctb_template_type row; for those
        // the template number is null.
        sql.append(" left join t_tctb_template_type t2 on t1.fdeclaretype=t2.fid");
        // Filtering on a null fskssqq is what keeps the upgrade incremental; rows that already
        // have a start date are never re-derived.
        sql.append(" where t1.fsbqj is not null and t1.fskssqq is null");
        final DataSet datas = DB.queryDataSet(ALGOKEY, DBRoute.of(DBKEY_TAX), sql.toString());
        while (datas.hasNext()) {
            Row row = datas.next();
            Date sbqj = row.getDate("fsbqj");
            Long id = row.getLong("fid");
            Long orgId = row.getLong("forgid");
            String declareTypeId = row.getString("fdeclaretype");
            String declaretypenumber = row.getString("fnumber");
            String datasource = row.getString("fdatasource");

            Map<String,Object> sbpz = new HashMap<>(8);
            sbpz.put("sbqj", sbqj);
            sbpz.put("id", id);
            sbpz.put("orgid", orgId);
            sbpz.put("declaretypeid", declareTypeId);
            sbpz.put("declaretypenumber", declaretypenumber);
            sbpz.put("datasource", datasource);

            target.add(sbpz);
        }
        // The DataSet is closed only after every row has been copied into plain maps, so nothing
        // later depends on it.
        datas.close();
        return target;
    }

    /**
     * Returns maps holding id, skssqq and skssqz for each voucher that gets dates. A voucher is
     * left out when its fsbqj is null or when it is downloaded but its channel code matches no
     * SupplierEnum.
     */
    private List<Map<String,Object>> updateSssq(List<Map<String,Object>> sbpzs) {
        List<Map<String,Object>> list = new ArrayList<>(20);

        // Org ids are gathered up front so that channel configuration is fetched in a single call
        // rather than once per voucher; the list can contain repeats.
        List<Long> orgIds = sbpzs.stream().map( item -> (Long) item.get("orgid")).collect(Collectors.toList());
        Map<Long, Map<String, Object>> config = TsateChannelDbBusiness.getChannelConfigByOrgId(orgIds);

        sbpzs.forEach( sbpz -> {
            Map<String,Object> info = new HashMap<>();
            // The id is the value batchSave binds to the WHERE fid placeholder.
            info.put("id",sbpz.get("id"));

            Long orgId = (Long) sbpz.get("orgid");
            Date sbqj = (Date) sbpz.get("sbqj");
            if ( sbqj == null ) {
                // Inside the forEach lambda, return skips only this voucher, not the rest of the
                // list.
                return;
            }

            String datasource = (String) sbpz.get("datasource");
            String declaretype = (String) sbpz.get("declaretypenumber");
            if ( DATASOURCE_DOWNLOAD.equals(datasource) ) {
                // The channel code is resolved from the org, the declare-type template number and
                // the prefetched config map.
                String channelCode = TsateChannelDbBusiness.getChannelNumberFromConfig(orgId, declaretype, config);
                SupplierEnum supplier = SupplierEnum.valueOfCode(channelCode);
                if ( supplier == null ) {
                    // A downloaded voucher whose channel has no matching supplier gets no dates,
                    // so its fskssqq stays null and a later run will select it again.
                    return;
                }
                // For these three suppliers the period is the month before fsbqj. With fsbqj in
                // month M, the start is the first day of M-1 and the end is the last day of M-1.
                if ( supplier == SupplierEnum.CLOUDCC || supplier==SupplierEnum.SZYH || supplier==SupplierEnum.GXSJ ) {
                    Date date = DateUtils.addMonth(sbqj, -1);
                    info.put("skssqq", DateUtils.getFirstDateOfMonth(date));
                    info.put("skssqz", DateUtils.getLastDateOfMonth(date));
                    list.add(info);
                    return;
                }
            }
            // Every other voucher uses the month of fsbqj itself, so fsbqj in month M gives the
            // first and last days of M.
            info.put("skssqq", DateUtils.getFirstDateOfMonth(sbqj));
            info.put("skssqz", DateUtils.getLastDateOfMonth(sbqj));
            list.add(info);
            return;
        });
        return list;
    }

    private void batchSave(List<Map<String,Object>> list) {
        // A null or empty list issues no SQL at all.
        if ( list != null && list.size() > 0 ) {
            List<Object[]> params = new ArrayList<>(4);
            for (Map<String,Object> item : list) {
                // The array order must match the placeholders in the UPDATE below: start date, end
                // date, then id.
                Object[] objs = new Object[3];
                objs[0] = item.get("skssqq");
                objs[1] = item.get("skssqz");
                objs[2] = item.get("id");
                params.add(objs);
            }
            StringBuilder sql = new StringBuilder();
            sql.append("update t_tsate_sbpz_admin set fskssqq = ? , fskssqz= ? where fid= ?");
            DBUtils.executeBatch(DBKEY_TAX, sql.toString(), params);
        }
    }

}
