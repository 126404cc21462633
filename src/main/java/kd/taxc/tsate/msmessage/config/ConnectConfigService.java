/*
 * Persistence helpers around a taxpayer's channel login row and a declaration's remote request
 * rows. buildRequestId inserts a request row in processing state; updateStatusInfo later sets
 * status and reply on one row by id, and dealFkxx overwrites the reply on every row of a
 * declaration. The methods share no state: each loads and saves rows itself through
 * BusinessDataServiceHelper and SaveServiceHelper. A request row must therefore already exist,
 * normally from buildRequestId, before the update methods can change it.
 */
package kd.taxc.tsate.msmessage.config;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.RequestTypeEnum;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

/**
 * 通道连接配置：纳税人通道登录信息（tsate_declare_identity）与远端请求记录（tsate_declare_status_info）
 */
public class ConnectConfigService {

    private static final String IDENTITY = "tsate_declare_identity";
    private static final String STATUS_INFO = "tsate_declare_status_info";

    /**
     * The channel login data of the vo's taxpayer (by nsrsbh), or null when none is configured.
     */
    public static IdentityData queryIdentityData(SBMessageBaseVo vo) {
        // All fields are requested so that each getString below reads a loaded property.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(IDENTITY, MetadataUtil.getAllFieldString(IDENTITY),
                new QFilter[]{new QFilter("nsrsbh", "=", vo.getNsrsbh())});
        // With no configured login, callers get null rather than an empty IdentityData and must
        // check for it.
        if (row == null) {
            return null;
        }
        IdentityData data = new IdentityData();
        data.setNsrsbh(row.getString("nsrsbh"));
        data.setNsrmc(row.getString("nsrmc"));
        data.setQyid(row.getString("qyid"));
        data.setDldq(row.getString("dldq"));
        data.setUsername(row.getString("username"));
        data.setPassword(row.getString("password"));
        data.setTaxmanName(row.getString("taxmanname"));
        data.setTaxmanPwd(row.getString("taxmanpwd"));
        data.setTaxmanSfz(row.getString("taxmansfz"));
        data.setTelephoneNum(row.getString("telephonenum"));
        data.setDlsf(row.getString("dlsf"));
        data.setLoginType(row.getString("logintype"));
        return data;
    }

    /**
     * Sets the request row's status and keeps the reply data text with it.
     */
    public static void updateStatusInfo(long statusRowId, String dataJson, String executestatus) {
        // Loaded by primary key; an id with no row returns without saving anything, so the reply
        // is not kept.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(statusRowId, STATUS_INFO);
        if (row == null) {
            return;
        }
        row.set("executestatus", executestatus);
        row.set("data", dataJson);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Saves a new processing request row of this type for the vo's declaration, holding the task
     * data the remote side returned.
     */
    public static void buildRequestId(String dataJson, SBMessageBaseVo vo, RequestTypeEnum type) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(STATUS_INFO);
        row.set("org", vo.getOrg());
        row.set("skssqq", vo.getSkssqq());
        row.set("skssqz", vo.getSkssqz());
        row.set("type", vo.getType());
        // The row starts as billstatus C with executestatus PROCESSING and keeps that status until
        // updateStatusInfo sets another.
        row.set("billstatus", "C");
        row.set("requesttype", type.getCode());
        row.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        row.set("sbbid", vo.getBusinessId());
        // recordid is stored as text; a vo without an id leaves it null.
        row.set("recordid", vo.getId() == null ? null : String.valueOf(vo.getId()));
        // The channel is set to SZYH whatever the vo holds, so every row made here belongs to that
        // channel.
        row.set("channel", SupplierEnum.SZYH.getId());
        row.set("createtime", new Date());
        // The creator is the user of the current request context, and the creation time is the
        // moment of the call.
        row.set("creator", RequestContext.get().getUserId());
        row.set("data", dataJson);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Replaces the feedback (the reply data) kept on the declaration's request rows; null clears it.
     */
    public static void dealFkxx(Object fkxx, String sbbid, boolean flag) {
        // Loads every request row of the declaration, not just the latest, so all of them get the
        // same reply text.
        DynamicObject[] rows = BusinessDataServiceHelper.load(STATUS_INFO, MetadataUtil.getAllFieldString(STATUS_INFO),
                new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        for (DynamicObject row : rows) {
            // The feedback object is serialised to JSON once for each row; with no rows found,
            // save receives an empty array.
            row.set("data", fkxx == null ? null : JsonUtil.toJson(fkxx));
        }
        SaveServiceHelper.save(rows);
    }
}
