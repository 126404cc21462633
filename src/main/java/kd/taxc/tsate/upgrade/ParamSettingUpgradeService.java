/*
 * Normalizes rows of t_tsate_param_setting whose type is not "0". A row with an empty type gets
 * type "0" and keeps its value. A row with type "1" gets its value encoded by
 * TsatePramSettingBusiness.getEncodeValueInUpgrade and its type set to "0". Rows with any other
 * type are left alone, and all collected updates run as one batch.
 */
package kd.taxc.tsate.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TsatePramSettingBusiness;
import kd.taxc.tsate.common.upgrade.ITsateUpgradService;

public class ParamSettingUpgradeService implements ITsateUpgradService {

    private static final String SQL_QUERY_ALL = "select fid,fkey,fvalue,ftype from t_tsate_param_setting where ftype != '0'";
    private static final String SQL_UPDATE = "update t_tsate_param_setting set fvalue=? ,ftype=? where fid=?";


    @Override
    public String getName() {
        return "ParamSettingUpgradeService";
    }

    @Override
    public void upgrade(String id) {
        List<Object[]> needUpdate = new ArrayList<>(10);

        DataSet ds = DB.queryDataSet("ParamSettingUpgradeService", DBRoute.of("taxc"), SQL_QUERY_ALL);
        while(ds.hasNext()){
            Row row = ds.next();
            Long fid = row.getLong("fid");
            row.getString("fkey");
            String value = row.getString("fvalue");
            String type = row.getString("ftype");
            // Parameter order matches SQL_UPDATE: value, type, then fid for the WHERE clause.
            Object[] rowparam = new Object[3];
            rowparam[0] = value;
            rowparam[1] = type;
            rowparam[2] =  fid;
            if(StringUtil.isEmpty(type)){
                rowparam[1] = "0";//string
                needUpdate.add(rowparam);//补偿默认值
            }
            if("1".equals(type)){//需要进行加密的
                rowparam[0] = TsatePramSettingBusiness.getEncodeValueInUpgrade(value);
                // Resetting the type to "0" keeps a later run from selecting and encoding this
                // value again.
                rowparam[1] = "0";
                needUpdate.add(rowparam);
            }
        }
        // The dataset is closed before the batch update runs on the same route.
        ds.close();
        DB.executeBatch(DBRoute.of("taxc"),SQL_UPDATE,needUpdate);
    }
}
