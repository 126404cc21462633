package kd.taxc.tsate.business.company;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 通道企业信息（企享云企业id 存于 authorizationcode）
 */
public class TsateCompanyInfoBusiness {

    private static final String ENTITY = "tsate_company_info";

    /**
     * Separately planned cities have their own tax bureau; every other region belongs to its
     * province.
     */
    private static final String[] OWN_BUREAU_CITIES = {"2102", "3302", "3502", "3702", "4403"};

    public static DynamicObject getCompanyInfo(String nsrsbh, SupplierEnum supplier) {
        QFilter filter = new QFilter("nsrsbh", "=", nsrsbh).and(new QFilter("channel", "=", supplier.getCode()));
        return BusinessDataServiceHelper.loadSingle(ENTITY, MetadataUtil.getAllFieldString(ENTITY), new QFilter[]{filter});
    }

    /**
     * The supplier's company id of the taxpayer, or null.
     */
    public static String getQyId(String nsrsbh, SupplierEnum supplier) {
        DynamicObject companyInfo = getCompanyInfo(nsrsbh, supplier);
        return companyInfo == null ? null : companyInfo.getString("authorizationcode");
    }

    public static DynamicObject newCompanyInfo() {
        return BusinessDataServiceHelper.newDynamicObject(ENTITY);
    }

    public static void savaCompanyInfo(DynamicObject companyInfo) {
        SaveServiceHelper.save(new DynamicObject[]{companyInfo});
    }

    /**
     * The bureau area code of a region code: "440305" gives "440300" (Shenzhen), "440105" gives
     * "440000"; null when the text is not a region code.
     */
    public static String getQxyAreaCode(String xzqh) {
        if (xzqh == null || !xzqh.matches("\\d{6}")) {
            return null;
        }
        String city = xzqh.substring(0, 4);
        for (String ownBureau : OWN_BUREAU_CITIES) {
            if (ownBureau.equals(city)) {
                return city + "00";
            }
        }
        return xzqh.substring(0, 2) + "0000";
    }
}
