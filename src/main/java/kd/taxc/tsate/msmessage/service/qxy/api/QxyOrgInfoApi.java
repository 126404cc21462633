/*
 * Sends two org tax-info requests through the inherited req. Both post a JSON body that holds only
 * the org id, and parse the reply into a new RepTaskData via QxyRepHelper.parseRep.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import com.alibaba.fastjson.JSONObject;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyApiConstant;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;

/**
 * 企业税务信息（税费种核定）接口
 */
public class QxyOrgInfoApi extends QxyApi {

    /**
     * 下发企业税务信息采集任务
     */
    public static TaxResult<RepTaskData> loadOrgTaxInfo(String qyId) {
        return QxyRepHelper.parseRep(new RepTaskData(), req(QxyApiConstant.LOAD_TAX_INFO, orgRequest(qyId)));
    }

    /**
     * 查询企业信息，data.sfzxxDtos 为税费种认定信息
     */
    public static TaxResult<RepTaskData> queryOrgInfo(String qyId) {
        return QxyRepHelper.parseRep(new RepTaskData(), req(QxyApiConstant.QUERY_ORG_INFO, orgRequest(qyId)));
    }

    /**
     * Builds JSON text with a single entry that maps API_FIELD_AGG_ORGID to qyId; a null qyId is
     * passed on as is.
     */
    private static String orgRequest(String qyId) {
        JSONObject json = new JSONObject();
        json.put(QxyApiConstant.API_FIELD_AGG_ORGID, qyId);
        return json.toJSONString();
    }
}
