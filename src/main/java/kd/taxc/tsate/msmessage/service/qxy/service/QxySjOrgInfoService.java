/*
 * Fetches a company's tax type approval information from QXY and saves it, by overriding hooks of
 * AbstractQxyBaseService. getTaskResult and getBusinessData call QxyOrgInfoApi with the company's
 * QXY id; dealBusinessData runs the base handling, rejects a response without sfzxxDtos, then
 * converts the data and passes it to TsateSfzhdxxHelper to save and compare against the org and
 * record. sendTask and syncData add logging around the base behaviour, and syncData does not let
 * exceptions escape.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.helper.sfzhdxx.TsateSfzhdxxHelper;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyOrgInfoApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;

import org.apache.commons.collections.CollectionUtils;

public class QxySjOrgInfoService extends AbstractQxyBaseService {

    private static Log logger = LogFactory.getLog(QxySjOrgInfoService.class);
    @Override
    public TaxResult sendTask(SBMessageBaseVo vo) {
        logger.info("qyx-开始下发税务采集任务");
        return super.sendTask(vo);
    }

    @Override
    public TaxResult<RepTaskData> getTaskResult(SBMessageBaseVo vo) {
        // The QXY company id is looked up from the taxpayer number on each call; vo is used for
        // nothing else.
        return QxyOrgInfoApi.loadOrgTaxInfo(TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY));
    }

    @Override
    public void syncData(SBMessageBaseVo vo) {
        // Any exception from the base flow is logged with the record id and not rethrown, so
        // callers always see a normal return.
        try {
            logger.info("qyx-开始进行税种核定信息获取");
            super.syncData(vo);
        } catch (Exception e) {
            logger.error("税种核定信息获取异常：error={} rocordId={}", ExceptionUtil.toString(e), vo.getId());
        }
    }
    /**
     * 获取业务数据
     *
     * @param qyId          企业id
     * @param vo            base参数
     * @param taskResult    任务状态
     * @return 业务数据
     */
    @Override
    public TaxResult<RepTaskData> getBusinessData(String qyId, SBMessageBaseVo vo, TaxResult<RepTaskData> taskResult) {
        // vo and taskResult are ignored; the query depends only on the company id.
        return QxyOrgInfoApi.queryOrgInfo(qyId);
    }

    /**
     * 处理业务数据
     *
     * @param businessData
     * @param vo
     */
    @Override
    public void dealBusinessData(TaxResult<RepTaskData> businessData, SBMessageBaseVo vo) {
        // Base handling runs before the empty check, so it happens even when the response is then
        // rejected.
        super.dealBusinessData(businessData, vo);
        // The origin data is cast to JSONObject.
        JSONObject orgInfo = (JSONObject) businessData.getData().getOriginData();
        // A missing or empty sfzxxDtos array throws KDBizException carrying the API message, and
        // nothing is saved.
        if (CollectionUtils.isEmpty(orgInfo.getJSONArray("sfzxxDtos"))) {
            String notify = ResManager.loadKDString("企享云下载接口未正常返回数据，请联系技术人员。接口返回提示： %1$s", "QxySjOrgInfoService_0", "taxc-tsate-mservice", new Object[0]);
            String notifyMsg = String.format(notify, businessData.getMessage());
            throw new KDBizException(notifyMsg);
        }
        // The JSON object is serialized and parsed back into a plain Map for the conversion
        // helper.
        Map<String, Object> approvedData = JSON.parseObject(orgInfo.toString(), Map.class);
        TsateSfzhdxxHelper.saveAndCompareData(TsateSfzhdxxHelper.dataConversion(vo, approvedData, SupplierEnum.QXY), vo.getOrg(), vo.getId());
    }

    /**
     * 处理获取业务细节失败时，处理消息
     *
     * @param msg 原始消息
     * @return 处理后的消息
     */
    @Override
    public String getFailMsg(String msg) {
        // The loaded text's %s slot receives msg.
        return String.format(ResManager.loadKDString("税种核定信息下载时异常：%s","QxySjOrgInfoService_1","taxc-tsate-mservice",new Object[0]),msg);
    }
}
