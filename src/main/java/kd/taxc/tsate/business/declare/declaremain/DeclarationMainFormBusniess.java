package kd.taxc.tsate.business.declare.declaremain;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.ExceptionUtil;

/**
 * 申报主表（tctb_declare_main，与 tcvat_nsrxx 同 id）
 */
public class DeclarationMainFormBusniess {

    private static final Log LOGGER = LogFactory.getLog(DeclarationMainFormBusniess.class);
    private static final String DECLARE_MAIN = "tctb_declare_main";
    private static final String NSRXX = "tcvat_nsrxx";
    private static final String[] SYNC_FIELDS = {"declarestatus", "paystatus", "paytype", "paydate", "sbrq", "payer", "declarer", "modifier", "modifytime"};

    /**
     * The declaration main with this id, or null when absent or unreadable.
     */
    public static DynamicObject queryOneByIdNotThrowEx(Long id) {
        try {
            return id == null ? null : BusinessDataServiceHelper.loadSingle(id, DECLARE_MAIN);
        } catch (Exception e) {
            LOGGER.error("查询申报主表失败 id={} {}", id, ExceptionUtil.toString(e));
            return null;
        }
    }

    /**
     * The model version of the declaration main (model 3), null for no declaration.
     */
    public static String getOneModelVersionStringByObj(DynamicObject declare) {
        return declare == null ? null : ModelVersionEnum.MODEL3.getVersion();
    }

    /**
     * The declare-type code of the declaration, e.g. "ccxws".
     */
    public static String getDeclareTypeByModel3(DynamicObject declare) {
        return declare.getString("type");
    }

    public static void updateSingleDeclareMainTable(DynamicObject declare, DeclareOperationEnum operation) {
        SaveServiceHelper.save(new DynamicObject[]{declare});
    }

    /**
     * Copies the statuses of the tcvat_nsrxx row to the declaration main with the same id.
     */
    public static void syncModel2DataToModel3(Long sbbid) {
        DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle(sbbid, NSRXX);
        DynamicObject declare = queryOneByIdNotThrowEx(sbbid);
        if (nsrxx == null || declare == null) {
            return;
        }
        for (String field : SYNC_FIELDS) {
            declare.set(field, nsrxx.get(field));
        }
        SaveServiceHelper.save(new DynamicObject[]{declare});
    }

    /**
     * Announces (logs) the change of a tcvat_nsrxx declaration; no listener is known.
     */
    public static void fireModel2DeclareMainChangeEvent(DynamicObject nsrxx, DeclareOperationEnum operation) {
        LOGGER.info("申报表变更 id={} operation={} declarestatus={} paystatus={}", nsrxx.getLong("id"), operation,
                nsrxx.getString("declarestatus"), nsrxx.getString("paystatus"));
    }

    /**
     * The declaration main's fields as the form data; no dynamic rows.
     */
    public static DeclareResponseModel queryDeclareDataById(Long id) {
        DynamicObject declare = queryOneByIdNotThrowEx(id);
        Map<String, Object> data = new LinkedHashMap<>(32);
        if (declare != null) {
            for (String field : MetadataUtil.getAllFieldString(DECLARE_MAIN).split(",")) {
                data.put(field, declare.getString(field));
            }
        }
        DeclareResponseModel model = new DeclareResponseModel();
        model.setData(data);
        return model;
    }
}
