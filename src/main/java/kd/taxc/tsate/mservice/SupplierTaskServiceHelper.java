/*
 * Sends a declaration message to the MessageSendService registered for a supplier label, calling
 * it by reflection. It also fills the main data id and business type of a property-and-behaviour
 * tax declaration onto the message. How the business type is found depends on the supplier. ZWY
 * reads the tax type of a sub-table row. QXY and YZF read the set of sub-tax kinds. For any other
 * supplier only the main data id is set.
 */
package kd.taxc.tsate.mservice;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.mservice.constant.KdTaxcTypeEnums;
import kd.taxc.tsate.mservice.constant.SupplierDeclareServiceEnum;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.enums.CcxwsTypeEnums;
import kd.taxc.tsate.msmessage.enums.DeclareMethodEnums;
import kd.taxc.tsate.msmessage.service.MessageSendService;

import org.apache.commons.collections.CollectionUtils;

public class SupplierTaskServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(SupplierTaskServiceHelper.class);

    /**
     * The service is looked up from supplierLabel. The method is then resolved on the
     * MessageSendService interface by name and the single SBMessageBaseVo parameter. Queries go to
     * refresh; other messages go to the name DeclareMethodEnums maps from the operation type as a
     * string. A mapped name with no such method throws NoSuchMethodException. Exceptions thrown
     * inside the called method reach the caller wrapped in InvocationTargetException.
     */
    public static ApiResult invoke(String supplierLabel, SBMessageBaseVo vo) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        MessageSendService messageSendService = SupplierDeclareServiceEnum.getServiceBySupplierCode(supplierLabel);
        Method method;
        if (vo.getQuery()) {
            method = MessageSendService.class.getMethod("refresh", SBMessageBaseVo.class);
        } else {
            method = MessageSendService.class.getMethod(DeclareMethodEnums.getMethodNameByKey(String.valueOf(vo.getOperationType())), SBMessageBaseVo.class);
        }
        LOGGER.info(ResManager.loadKDString("当前方法","SupplierTaskServiceHelper_0","taxc-tsate-mservice",new Object[]{})+method.getName());
        LOGGER.info(ResManager.loadKDString("当前类名","SupplierTaskServiceHelper_1","taxc-tsate-mservice",new Object[]{})+messageSendService.getClass().getName());
        // Whatever the resolved service method returns is cast to ApiResult.
        return (ApiResult) method.invoke(messageSendService, vo);
    }

    /**
     * 补充财产行为税一表通数据
     */
    public static void buildCcxwsTaxType(Long businessId, SBMessageBaseVo vo, String supplierLabel) {
        // The declare main record is matched by sbbid equal to businessId. If none is found, vo is
        // left untouched.
        DynamicObject ccxwsObj = BusinessDataServiceHelper.loadSingle("tcret_declare_main", MetadataUtil.getAllFieldString("tcret_declare_main"), new QFilter[]{new QFilter("sbbid","=",businessId)});
        if (EmptyCheckUtils.isEmpty(ccxwsObj)) {
            return;
        }
        // The main data id is set before any supplier branch, so it stays set even when a later
        // step returns early.
        vo.setMainDataId(ccxwsObj.getString("id"));

        SupplierEnum supplier = SupplierEnum.valueOfCode(supplierLabel);
        if (SupplierEnum.ZWY == supplier) {
            //中为云需要子表的税种，这里特殊补充上
            QFilter sbbidFilter = new QFilter("sbbid", "=", String.valueOf(businessId));
            // Only the taxtype of the first returned row is used, even when several rows share
            // this sbbid.
            DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_ccxws_zb_hb", "taxtype", new QFilter[]{sbbidFilter});
            // With no sub-table rows, or a tax type that maps to a blank type, businessType is not
            // set.
            if(CollectionUtils.isEmpty(tcretCcxwsZbs)) return;
            String type = CcxwsTypeEnums.getTypeByZwType(tcretCcxwsZbs.get(0).getString("taxtype"));
            if(StringUtils.isBlank(type)) return;
            //印花税按纳税期限区分具体类型
            if(CcxwsTypeEnums.YHS.getType().equals(type)) {
                // This lookup matches tctb_declare_main by id equal to businessId, not by sbbid as
                // the queries above do.
                DynamicObject yhsObj = QueryServiceHelper.queryOne("tctb_declare_main", "taxlimit", new QFilter("id", "=", businessId).toArray());
                String taxlimit = yhsObj.getString("taxlimit");
                // The flag joins the mapped type and the tax limit with an underscore; type "A"
                // with taxlimit "B" gives "A_B". KdTaxcTypeEnums turns that flag into the
                // stamp-tax business type.
                String flag = type + "_" + taxlimit;
                type = KdTaxcTypeEnums.getTaxTypeByFlag(flag);
            }
            vo.setBusinessType(type);

        }
        //企信云、云帐房需要获取税种子表数据才能去匹配对应的征收品目
        else if (SupplierEnum.QXY == supplier || SupplierEnum.YZF == supplier) {
            // The result is keyed by businessId as a string, so the same string form is used for
            // the lookup below.
            Map<String, Set<TaxEnum>> subTaxTypes = TsateCcxwsBussiness.queryCcxwsSbbTaxType2(Lists.newArrayList(businessId + ""));
            Set<TaxEnum> taxEnums = subTaxTypes.get(businessId + "");
            if (taxEnums == null) {
                LOGGER.error(ResManager.loadKDString("财产行为税不包含子税种", "SupplierTaskServiceHelper_2", "taxc-tsate-mservice", new Object[]{}));
                return;
            }
            // The order of the checks sets precedence. A set holding YHS and FCS gives YHS. A set
            // holding FCS and CZTDSYS but neither YHS nor HBS gives CCXWS_FCJTDSYS. A set matching
            // none of the checks leaves businessType unset.
            if(taxEnums.contains(TaxEnum.YHS)) vo.setBusinessType(DeclareTypeEnum.YHS.getCode());
            else if(taxEnums.contains(TaxEnum.HBS)) vo.setBusinessType(DeclareTypeEnum.TCEPT.getCode());
            else if(taxEnums.contains(TaxEnum.FCS) && taxEnums.contains(TaxEnum.CZTDSYS)) vo.setBusinessType(DeclareTypeEnum.CCXWS_FCJTDSYS.getCode());
            else if(taxEnums.contains(TaxEnum.FCS)) vo.setBusinessType(DeclareTypeEnum.CCXWS_FCS.getCode());
            else if(taxEnums.contains(TaxEnum.CZTDSYS)) vo.setBusinessType(DeclareTypeEnum.CCXWS_CZTDSYS.getCode());
        }
    }
}
