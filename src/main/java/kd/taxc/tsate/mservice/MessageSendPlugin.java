/*
 * Validates a declaration message request, fills an SBMessageBaseVo from the request map and
 * passes it to SupplierTaskServiceHelper.invoke under the resolved channel label. Export
 * declaration downloads leave early through ExportDeclarationBusiness. Before the checks, a
 * missing nsrsbh is filled into the request map from the tax org's unified social code. Then
 * fastpay and directdeclare keys must carry every name in fields, and every key needs nsrsbh;
 * failures are written back through DirectDeclareLogUtils. Values come mostly from the request
 * itself, with the declaration record used for its version and default channel, and exceptions
 * turn into a fail ApiResult.
 */
package kd.taxc.tsate.mservice;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.exportdeclaration.ExportDeclarationBusiness;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * 申报消息发送服务接口
 */
public class MessageSendPlugin implements IBillWebApiPlugin {
    private final static Log LOGGER = LogFactory.getLog(MessageSendPlugin.class);
    /**
     * Names that fastpay and directdeclare requests must all carry; they are checked in this order
     * and only the first empty one is reported.
     */
    private final String[] fields = {"messageId", "transrc", "type", "nsrsbh", "skssqq", "skssqz", "sbdq", "businessId"};
    private static final String DIRECT_DECLARE = "directdeclare";
    private static final String DIRECT_PAY = "fastpay";

    /**
     * api服务响应方法
     *
     * @param params
     * @return
     */
    @Override
    public ApiResult doCustomService(final Map<String, Object> params) {
        LOGGER.info(ResManager.loadKDString("直连申报请求参数：", "MessageSendPlugin_0", "taxc-tsate-mservice", new Object[0]) + params);
        // Starts as success; the validation branches below change only its error code and message,
        // leaving the success flag true.
        final ApiResult result = new ApiResult();
        try {
            result.setSuccess(true);
            result.setErrorCode(ErrorCode.SUCCESS.getCode());
            // 出口申报下载单独处理后直接返回
            if(ExecuteTypeEnums.CKBGDXZ.getExecuteType().equals(params.get("key"))){
                ExportDeclarationBusiness.downloadExportDeclaration(params);
                return result;
            }
            // Collects the validation message so it can be stored with the record's status.
            StringBuilder failedLog=new StringBuilder();
            final SBMessageBaseVo vo = new SBMessageBaseVo();
            vo.setParams(params);
            // An absent businessId becomes an empty string. It is still passed to the status
            // update below, and it skips the declaration lookup further down.
            String businessId=params.get("businessId")==null?"":String.valueOf(params.get("businessId"));
            Long id=null;
            if (EmptyCheckUtils.isNotEmpty(params.get("recordid"))) {
                id=Long.valueOf(String.valueOf(params.get("recordid")));
            }
            if (EmptyCheckUtils.isNotEmpty(params.get("downLoadYears"))) {
                vo.setDownLoadYears((List<String>)params.get("downLoadYears"));
            }
            if(params.get("org")!=null){
                vo.setOrg(params.get("org").toString());
                // The looked-up code is put back into the caller's map, so it counts for both the
                // required-field loop and the nsrsbh check that follow; this step must stay ahead
                // of them.
                if (EmptyCheckUtils.isEmpty(params.get("nsrsbh"))) {
                    DynamicObject taxorg = BusinessDataServiceHelper.loadSingle("bastax_taxorg",
                            "unifiedsocialcode",
                            new QFilter[] {new QFilter("id", "=", params.get("org"))});
                    if (taxorg != null) {
                        params.put("nsrsbh",taxorg.get("unifiedsocialcode"));
                    }
                }
            }
            if (StringUtils.equals(DIRECT_PAY, String.valueOf(params.get("key")))
                || StringUtils.equals(DIRECT_DECLARE, String.valueOf(params.get("key")))) {
                for (String field : fields) {
                    if (EmptyCheckUtils.isEmpty(params.get(field))) {
                        result.setErrorCode(ErrorCode.E0006.getCode());
                        result.setMessage(ResManager.loadKDString("参数%1$s不能为空，请联系技术人员", "MessageSendPlugin_9", "taxc-tsate-mservice", new Object[]{field}));
                        failedLog.append(result.getMessage());
                        // Records the failure against both the declaration id and the record id,
                        // passing status "3" and the collected message.
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(businessId, id,"declarestatus","declarefailed","3",failedLog);
                        return result;
                    }
                }
            }
            // Applies to every key, not only the two above; here only the record's status is
            // updated, since there may be no declaration.
            if (EmptyCheckUtils.isEmpty(params.get("nsrsbh"))) {
                result.setErrorCode(ErrorCode.E0006.getCode());
                result.setMessage(ResManager.loadKDString("纳税人识别号为空，请联系技术人员", "MessageSendPlugin_14", "taxc-tsate-mservice", new Object[0]));
                failedLog.append(result.getMessage());
                DirectDeclareLogUtils.updateStatus(id,"3",failedLog);
                return result;
            }
            if (params.get("isQuery") != null) {
                vo.setQuery(((Boolean) params.get("isQuery")));
            } else {
                vo.setQuery(false);
            }
            // messageId and sbdq are set even when absent, as the text "null"; sbdq may be
            // replaced by the area lookup below.
            vo.setMessageId(String.valueOf(params.get("messageId")));
            vo.setNsrsbh(String.valueOf(params.get("nsrsbh")));
            vo.setSbdq(String.valueOf(params.get("sbdq")));
            if(EmptyCheckUtils.isNotEmpty(params.get("type"))){
                vo.setType(String.valueOf(params.get("type")));
            }
            if(EmptyCheckUtils.isNotEmpty(params.get("recordid"))){
                vo.setId(Long.valueOf(String.valueOf(params.get("recordid"))));
            }
            vo.setOperationType(String.valueOf(params.get("key")));
            // 标示截图类型
            if (StringUtils.equals("sbjt", String.valueOf(params.get("key")))) {
                vo.setScreenshotType("1");
            } else if (StringUtils.equals("kkjt", String.valueOf(params.get("key")))) {
                vo.setScreenshotType("2");
            }
            vo.setFormPkId(String.valueOf(params.get("formPkId")));
            if (params.get("skssqq") != null) {
                // Period dates are parsed with the yyyy-MM-dd pattern from the value's string
                // form.
                vo.setSkssqq(DateUtils.stringToDate(params.get("skssqq").toString(), "yyyy-MM-dd"));
            }
            if (params.get("skssqz") != null) {
                vo.setSkssqz(DateUtils.stringToDate(params.get("skssqz").toString(), "yyyy-MM-dd"));
            }
            if (EmptyCheckUtils.isNotEmpty(params.get("ybtse"))) {
                // Parsed from its text, so "12.50" becomes 12.50 with scale 2; a non-numeric value
                // throws and the request fails.
                vo.setYbtse(new BigDecimal(String.valueOf(params.get("ybtse"))));
            }
            vo.setBusinessId(businessId);
            String supplierLabel = null;
            DynamicObject declare=null;
            if(StringUtils.isNotBlank(businessId)){
                // A non-numeric businessId throws here and ends in the fail result.
                declare = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(Long.valueOf(businessId));
                vo.setDeclareVersion(DeclarationMainFormBusniess.getOneModelVersionStringByObj(declare));
            }
            // An explicit supplier wins; otherwise the declaration's channel number is used, and
            // declare is still null when no businessId was sent.
            if (EmptyCheckUtils.isEmpty(params.get("supplier"))) {
                final DynamicObject channelObj = TsateChannelBusiness.getChannelByData(declare);
                if (channelObj != null) {
                    supplierLabel = channelObj.getDynamicObject("declarechannel").getString("number");
                }
            } else {
                supplierLabel = String.valueOf(params.get("supplier"));
            }
            if (params.get("key") != null) {
                vo.setName(params.get("key").toString());
                // The page type name is looked up under the key's own value: with key sbjt it is
                // params.get("sbjt").
                if (params.get(params.get("key")) != null) {
                    vo.setPzTypeName(params.get(params.get("key")).toString());
                }
            }
            // datasource is set only from an explicit supplier; a label taken from the
            // declaration's channel is used for invoke but not stored here.
            if (params.get("supplier") != null) {
                vo.setDatasource(params.get("supplier").toString());
            }
            // A supplied sbdq only triggers the lookup: the value stored is the area code found by
            // nsrsbh, and the supplied text stays only when that lookup finds nothing.
            if (params.get("sbdq") != null) {
                // 按纳税人识别号查询申报地区
                DynamicObject areaInfo = CommonInfoUtil.getAreaInfoByNsrsbh(vo.getNsrsbh());
                if (areaInfo != null) {
                    vo.setSbdq(areaInfo.getString("xzqh"));
                }
            }
            if (params.get("orgname") != null) {
                vo.setOrgName(params.get("orgname").toString());
            }
            // For ccxws in the TBZT operation, businessId must be numeric; a blank one throws in
            // Long.valueOf and the request fails through the catch.
            if ("ccxws".equals(vo.getType()) && ExecuteTypeEnums.TBZT.getKey().equals(vo.getOperationType())) {
                SupplierTaskServiceHelper.buildCcxwsTaxType(Long.valueOf(businessId), vo, supplierLabel);
            }
            if(params.get("sbrq") != null ){
                vo.setSbrq(DateUtils.stringToDate(params.get("sbrq").toString(),"yyyy-MM-dd"));
            }
            // The result comes from invoke, so the success fields set above do not reach the
            // caller on this path.
            return SupplierTaskServiceHelper.invoke(supplierLabel, vo);
        } catch (final Exception e) {
            LOGGER.error(ResManager.loadKDString("处理失败，请联系技术人员：", "MessageSendPlugin_15", "taxc-tsate-mservice", new Object[0]) + e);
            LOGGER.error(ResManager.loadKDString("处理失败，请联系技术人员：", "MessageSendPlugin_15", "taxc-tsate-mservice", new Object[0]) + e.getMessage());
            LOGGER.error(ExceptionUtil.toString(e));
            // Only here is success set to false, with the exception message appended to the text.
            result.setSuccess(false);
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(ResManager.loadKDString("处理失败，请联系技术人员：", "MessageSendPlugin_15", "taxc-tsate-mservice", new Object[0]) + e.getMessage());
        }
        return result;
    }
}
