package kd.taxc.tsate.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;

/**
 * 申报通道及申报地区
 */
public class TsateChannelBusiness {

    private static final String CHANNEL_CONFIG = "tsate_channel_config";
    private static final String CHANNEL_CONFIG_FIELDS = "id,org,declaretype,declarechannel";
    private static final String AREA_INFO = "tsate_area_info";
    private static final String AREA_INFO_FIELDS = "id,org,xzqh,isspecial";

    /**
     * The channel setting of the declaration's org and declare type, whose declarechannel is a
     * tsate_channel row; null for a null declaration or when none is set.
     */
    public static DynamicObject getChannelByData(DynamicObject declare) {
        if (declare == null) {
            return null;
        }
        QFilter filter = new QFilter("org", "=", declare.getLong("org"))
                .and(new QFilter("declaretype", "=", DeclarationMainFormBusniess.getDeclareTypeByModel3(declare)));
        return first(BusinessDataServiceHelper.load(CHANNEL_CONFIG, CHANNEL_CONFIG_FIELDS, new QFilter[]{filter}));
    }

    /**
     * The declaring area (xzqh, isspecial) of the declaration's org, or null.
     */
    public static DynamicObject getAreaInfoByData(DynamicObject declare) {
        if (declare == null) {
            return null;
        }
        return first(BusinessDataServiceHelper.load(AREA_INFO, AREA_INFO_FIELDS,
                new QFilter[]{new QFilter("org", "=", declare.getLong("org"))}));
    }

    /**
     * The declaring area of the declaration with this id, or null.
     */
    public static DynamicObject getAreaInfo(Long sbbid) {
        return getAreaInfoByData(DeclarationMainFormBusniess.queryOneByIdNotThrowEx(sbbid));
    }

    private static DynamicObject first(DynamicObject[] rows) {
        return rows.length == 0 ? null : rows[0];
    }
}
