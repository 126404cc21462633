/*
 * Builds an SBMessageBaseVo from the web API's request map and hands it to
 * SupplierTaskServiceHelper.invoke under a channel label. When businessId is given, the
 * declaration record is loaded and supplies the taxpayer, period, amount, area and org fields. The
 * channel comes from the request's supplier or, when that is blank, from the declaration's channel
 * record. The ccxws tax type is built only after the label is resolved. Any exception becomes a
 * fail ApiResult carrying the exception message.
 */
package kd.taxc.tsate.mservice;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 直连申报服务接口
 */
public class DirectDeclarePlugin implements IBillWebApiPlugin {
    private static Log LOGGER = LogFactory.getLog(DirectDeclarePlugin.class);
    /**
     * api服务响应方法
     *
     * @param params
     * @return
     */
    @Override
    public ApiResult doCustomService(final Map<String, Object> params) {
        // 输出请求参数
        LOGGER.info(ResManager.loadKDString("直连申报请求参数：", "DirectDeclarePlugin_0", "taxc-tsate-mservice", new Object[0]) + params);
        // Filled as success up front, but the try block always returns invoke's result, so this
        // object is returned only from the catch path, as a failure.
        final ApiResult result = new ApiResult();
        try {
            result.setSuccess(true);
            result.setErrorCode(ErrorCode.SUCCESS.getCode());
            final SBMessageBaseVo vo = new SBMessageBaseVo();
            vo.setParams(params);
            final Object supplier = params.get("supplier");
            // An absent supplier becomes an empty string rather than null, so the isBlank test
            // below picks the declaration's channel. Whatever label is left, possibly empty, is
            // the one logged, stored as datasource and used for invoke.
            String supplierLabel = (supplier == null) ? "" : String.valueOf(supplier);
            // String.valueOf turns a missing messageId or key into the text "null" instead of
            // failing.
            vo.setMessageId(String.valueOf(params.get("messageId")));
            vo.setOperationType(String.valueOf(params.get("key")));
            vo.setName(String.valueOf(params.get("key")));
            if (EmptyCheckUtils.isNotEmpty(params.get("forceCodes"))) {
                // The cast checks only that the value is a List; a value of another type throws
                // and ends in the fail result.
                vo.setForceCodes((List<String>) params.get("forceCodes"));
            }
            if(EmptyCheckUtils.isNotEmpty(params.get("businessId"))){
                // businessId goes through its string form into a Long, so a non-numeric id throws
                // and the request fails.
                DynamicObject declare = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(Long.valueOf(String.valueOf(params.get("businessId"))));
                vo.setDeclareVersion(DeclarationMainFormBusniess.getOneModelVersionStringByObj(declare));
                // With no declaration found, none of the fields below are set and the vo carries
                // only values taken from the request.
                if(declare != null){
                    //如果上游系统指定了单据以上游系统自动
                    if(StringUtils.isBlank(supplierLabel)){
                        final DynamicObject channelObj = TsateChannelBusiness.getChannelByData(declare);
                        if(channelObj != null){
                        supplierLabel = channelObj.getDynamicObject("declarechannel").getString("number");
                        }
                    }
                    if(EmptyCheckUtils.isNotEmpty(params.get("recordid")))
                    {
                        vo.setId(Long.valueOf(String.valueOf(params.get("recordid"))));
                    }
                    String type = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
                    vo.setBusinessType(type);
                    // For ccxws the tax type is built with the label resolved above, so that
                    // resolution has to stay ahead of this call.
                    if("ccxws".equals(type)){
                        Long businessId = Long.valueOf(String.valueOf(params.get("businessId")));
                        SupplierTaskServiceHelper.buildCcxwsTaxType(businessId, vo,supplierLabel);
                    }
                    vo.setNsrsbh(declare.getString("nsrsbh"));
                    // The same model-derived type is stored both as business type and as type.
                    vo.setType(type);
                    vo.setSkssqq(declare.getDate("skssqq"));
                    vo.setSkssqz(declare.getDate("skssqz"));
                    vo.setYbtse(declare.getBigDecimal("bqybtse"));
                    vo.setBusinessId(declare.getString("id"));
                    vo.setOrgName(declare.getString("nsrmc"));
                    vo.setPayDate(declare.getDate("paydate"));
                    if(EmptyCheckUtils.isNotEmpty(params.get("relationid"))){
                        // A single relationid is wrapped in a one-element list, the form the vo
                        // takes for relation ids.
                        vo.setRelationIds(Collections.singletonList(Long.valueOf(String.valueOf(params.get("relationid")))));
                    }
                    final DynamicObject dqdmObj = TsateChannelBusiness.getAreaInfoByData(declare);
                    // The area code is left unset when the declaration has no area record.
                    if (dqdmObj != null) {
                        vo.setSbdq(dqdmObj.getString("xzqh"));
                    }
                    vo.setOrg(declare.getDynamicObject("org").getString("id"));
                }
            }
            // isQuery must arrive as a Boolean object: a string such as "true" fails the cast and
            // the request fails, and an absent value means false.
            if(params.get("isQuery") != null){
                vo.setQuery(((Boolean)params.get("isQuery")));
            }else{
                vo.setQuery(false);
            }
            vo.setDatasource(supplierLabel);
            LOGGER.info(ResManager.loadKDString("当前通道", "DirectDeclarePlugin_2", "taxc-tsate-mservice", new Object[0]) + supplierLabel);
            return SupplierTaskServiceHelper.invoke(supplierLabel, vo);
        } catch (final Exception e) {
            // The failure is logged three ways: the exception's text, its message, and the full
            // trace from ExceptionUtil.
            LOGGER.error(ResManager.loadKDString("处理失败：", "DirectDeclarePlugin_1", "taxc-tsate-mservice", new Object[0]) + e);
            LOGGER.error(ResManager.loadKDString("处理失败：", "DirectDeclarePlugin_1", "taxc-tsate-mservice", new Object[0]) + e.getMessage());
            LOGGER.error(ExceptionUtil.toString(e));
            result.setSuccess(false);
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(ResManager.loadKDString("处理失败：", "DirectDeclarePlugin_1", "taxc-tsate-mservice", new Object[0]) + e.getMessage());
        }
        return result;
    }
}
