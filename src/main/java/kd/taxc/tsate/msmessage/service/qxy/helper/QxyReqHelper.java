/*
 * Assembles fastjson request bodies for one company's calls to the remote tax-task service.
 * buildCompanyInfoReq embeds login fields from buildEncryptOrgTaxLoginInfo, where selected values
 * pass through qxyDataEncrypt. For a declare date, one builder keys the request by year and period
 * with a one-entry zsxmList, and the other by tax-period bounds plus the declare date's calendar
 * month. isPassDate is a separate date test, and the class keeps no state.
 */
package kd.taxc.tsate.msmessage.service.qxy.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.RsaCryptTools;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.service.qxy.bean.ZsxmRequestData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyApiConstant;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyCbZlbsxlDmEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyLoginTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxySflxEnum;

import org.apache.commons.lang.StringUtils;

public class QxyReqHelper {

    /**
     * The login object is always built, but where it goes depends on qyid: with no qyid it is
     * nested under orgTaxLogin next to nsrsbh, and with a qyid its keys are spread flat into the
     * top level beside aggOrgId.
     */
    public static JSONObject buildCompanyInfoReq(IdentityData loginInfo) {
        JSONObject reqJson = new JSONObject();
        reqJson.put("aggOrgName", loginInfo.getNsrmc());
        reqJson.put("encryptionType", "1");
        reqJson.put("isFprz", false);
        String qyid = loginInfo.getQyid();
        JSONObject orgTaxLogin = buildEncryptOrgTaxLoginInfo(loginInfo);
        if (StringUtils.isBlank(qyid)) {
            reqJson.put("nsrsbh", loginInfo.getNsrsbh());
            reqJson.put("orgTaxLogin", orgTaxLogin);

        } else {
            reqJson.put("aggOrgId", qyid);
            reqJson.putAll(orgTaxLogin);
        }
        return reqJson;
    }

    public  static JSONObject buildNowDateReqData(String qyId, ZsxmRequestData requestData, Date declareDate, SbpzMessageVo sbpzMessageVo) {
        JSONObject reqJson = buildCommonRequest(qyId, declareDate);
        // Serializing the bean and parsing it back gives a mutable JSONObject of its properties,
        // so the template keys can be added without touching the bean.
        String requestJson = JSONObject.toJSONString(requestData);
        JSONObject  zsxmJson = JSON.parseObject(requestJson);

        QxyCbZlbsxlDmEnum qxyCbZlbsxlDmEnum = QxyCbZlbsxlDmEnum.valueOfDeclareType(sbpzMessageVo.getString(SbpzMessageVo.Key.TYPENUMBER));
        // When the TYPENUMBER value matches no enum entry the lookup gives null, and the entry is
        // sent without zlbsxlDm or templateCode.
        if(qxyCbZlbsxlDmEnum != null){
            zsxmJson.put("zlbsxlDm", qxyCbZlbsxlDmEnum.getCode());
            zsxmJson.put("templateCode", qxyCbZlbsxlDmEnum.getTemplateCode());
        }


        JSONArray zsxmList = new JSONArray();
        zsxmList.add(zsxmJson);
        reqJson.put("zsxmList", zsxmList);
        return reqJson;

    }

    public static JSONObject buildPassDateReqData(String qyId, ZsxmRequestData requestData, Date declareDate) {
        JSONObject reqJson = new JSONObject();
        reqJson.put("aggOrgId", qyId);
        String yzpzzlDm = requestData.getYzpzzlDm();
        String ssqQ = requestData.getSsqQ();
        String ssqZ = requestData.getSsqZ();
        reqJson.put("skssqq", ssqQ);
        reqJson.put("skssqz", ssqZ);
        // The declare range spans the whole month of declareDate, so a mid-month date yields that
        // month's first and last day, in the format DateUtils.format produces.
        reqJson.put("sbrqq", DateUtils.format(DateUtils.getFirstDateOfMonth(declareDate)));
        reqJson.put("sbrqz", DateUtils.format(DateUtils.getLastDateOfMonth(declareDate)));
        reqJson.put("yzpzzlDms", yzpzzlDm);
        // projectType starts at 0, and the second put replaces it with 1 when yzpzzlDm is listed
        // in CB_TYPES.
        reqJson.put("projectType", 0);
        if(QxyApiConstant.CB_TYPES.contains(yzpzzlDm)) {
            reqJson.put("projectType", 1);
        }
        return reqJson;
    }


    public static boolean isPassDate(Date declareDate) {
        Date nowDate = new Date();
        // Both conditions must hold, so a future date is always false. A past date is true only
        // when getMonthDiff reports more than 1, so a difference of exactly 1 still gives false.
        return declareDate.before(nowDate) && DateUtils.getMonthDiff(declareDate, nowDate) > 1;
    }


    public static JSONObject buildCommonRequest(String qyId, Date declareDate) {
        JSONObject json = new JSONObject();
        int year = DateUtils.getYearOfDate(declareDate);
        int month = DateUtils.getMonthOfDate(declareDate);
        json.put("aggOrgId", qyId);
        json.put("year", year);
        json.put("period", month);
        return json;
    }

    private static JSONObject buildEncryptOrgTaxLoginInfo(IdentityData loginInfo) {
        JSONObject orgTaxLogin = new JSONObject();
        // The telephone number goes under both bssjhm and sjhm, while area, identity type and
        // login type are mapped through lookups rather than copied.
        HashMap<String, String> loginMap = new HashMap<>();
        loginMap.put("dq", TsateCompanyInfoBusiness.getQxyAreaCode(loginInfo.getDldq()));
        loginMap.put("gdsdlzh", loginInfo.getUsername());
        loginMap.put("gdsdlmm", loginInfo.getPassword());
        loginMap.put("gryhm", loginInfo.getTaxmanName());
        loginMap.put("gryhmm", loginInfo.getTaxmanPwd());
        loginMap.put("zrrsfzh", loginInfo.getTaxmanSfz());
        loginMap.put("bssjhm",  loginInfo.getTelephoneNum());
        loginMap.put("sjhm",  loginInfo.getTelephoneNum());
        loginMap.put("sflx", QxySflxEnum.getQxySflxCode(loginInfo.getDlsf()));
        loginMap.put("gdsdlfs", QxyLoginTypeEnum.getQxyDlfsCode(loginInfo.getLoginType()));

        // Only keys listed in NEED_ENCRYPT_FIELDS have their value replaced by qxyDataEncrypt
        // output, and the rest are stored as given; HashMap order does not matter because the
        // result is keyed.
        for (Map.Entry<String, String> entry : loginMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (QxyApiConstant.NEED_ENCRYPT_FIELDS.contains(key)) {
                value = RsaCryptTools.qxyDataEncrypt(value);
            }
            orgTaxLogin.put(key, value);
        }
        return orgTaxLogin;
    }

}
