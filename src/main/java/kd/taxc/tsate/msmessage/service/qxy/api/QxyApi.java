/*
 * Wraps the open-platform REST calls for tax tasks (payment, declaration, cancellation, initial
 * data, file downloads, declaration info and history collection), company sync and virtual-number
 * binding, all as static methods. Each method builds a fastjson request body, sends it through
 * req, which fetches the shared client from getAPI and logs both sides, and turns the reply into a
 * typed TaxResult through QxyRepHelper.parseRep. The only shared state is the static client, which
 * is rebuilt lazily whenever the configured host, key or secret changes. Many calls start
 * asynchronous tasks whose task id is later passed to the query methods.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ttk.agg.openapi.sdk.AggOpenAPI;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.service.qxy.bean.DiaologOption;
import kd.taxc.tsate.msmessage.service.qxy.bean.QxyConfig;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepCompanyInfoData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepDeclareTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepHistoryData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepQcData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepSendFileTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.ZsxmRequestData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyTaxTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyCfgHelper;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyReqHelper;

/**
 * Stateless apart from the static client, so every method can be called without an instance.
 */
public class QxyApi {

    private static final Log logger = LogFactory.getLog(QxyApi.class);

    /**
     * 开放平台服务接口，配置变化时重新创建
     */
    protected static AggOpenAPI aggOpenAPI = new AggOpenAPI("t", "t", "t");

    /**
     * Returns the cached client while its host, key and secret match the current config, and
     * rebuilds it otherwise. The "t" placeholders make the first call rebuild unless the config
     * holds those same values. An unset (null) value matches an unset cached one.
     */
    public static AggOpenAPI getAPI() {
        QxyConfig cfg = QxyCfgHelper.getConfig();
        String host = aggOpenAPI.getApiHost();
        String key = aggOpenAPI.getAppKey();
        String secret = aggOpenAPI.getAppSecret();
        if (Objects.equals(host, cfg.getApiHost()) && Objects.equals(key, cfg.getAppKey()) && Objects.equals(secret, cfg.getAppSecret())) {
            return aggOpenAPI;
        }
        // The replacement is stored in the static field, so later calls reuse it until the config
        // changes again.
        aggOpenAPI = new AggOpenAPI(cfg.getApiHost(), cfg.getAppKey(), cfg.getAppSecret());
        return aggOpenAPI;
    }

    /**
     * Single exit point to the platform: every public method except the ones returning the raw
     * JSON goes through here and gets its request and response logged under the same path.
     */
    protected static JSONObject req(String path, String jsonParam) {
        logger.info("{} 请求参数：{}", path, jsonParam);
        JSONObject rep = getAPI().rest(path, jsonParam);
        logger.info("{} 响应：{}", path, JSON.toJSONString(rep));
        return rep;
    }

    /**
     * 缴费
     *
     * @param yzpzzlDm         征收项目
     * @param qyId             企业id
     * @param money            金额
     * @param agreementAccount 协议账号，为空时不传
     */
    public static TaxResult<RepTaskData> pay(QxyTaxTypeEnum yzpzzlDm, String qyId, BigDecimal money, Date skssqq, Date skssqz, String agreementAccount) {
        // The year and period come from the current clock, not from skssqq or skssqz; a call made
        // in the third month sends period 3 whatever tax period is being paid.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January reads as 0 and the +1 turns it into period 1.
        int month = c.get(Calendar.MONTH) + 1;
        JSONObject json = new JSONObject();
        json.put("year", year);
        json.put("period", month);
        json.put("aggOrgId", qyId);
        JSONObject detail = new JSONObject();
        detail.put("yzpzzlDm", yzpzzlDm.getQxyCode());
        detail.put("fromDate", DateUtils.format(skssqq));
        detail.put("toDate", DateUtils.format(skssqz));
        // toPlainString keeps the amount out of scientific notation, e.g. a value with scale -3 is
        // sent as "1000" rather than "1E+3".
        detail.put("taxAmount", money.toPlainString());
        if (StringUtil.isNotEmpty(agreementAccount)) {
            detail.put("agreementAccount", agreementAccount);
        }
        if (yzpzzlDm == QxyTaxTypeEnum.WHSYJSF) {
            // 文化事业建设费需指定征收品目代码
            detail.put("zspmDm", "302170200");
        }
        // The detail list always holds exactly one entry, so each call pays one tax type.
        JSONArray array = new JSONArray();
        array.add(detail);
        json.put("detail", array);
        JSONObject rep = req("/v2/tax/qys/loadPaymentTask", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    /**
     * 申报作废
     */
    public static TaxResult<RepTaskData> undo(QxyTaxTypeEnum yzpzzlDm, String qyId, Date skssqq, Date skssqz) {
        JSONObject json = new JSONObject();
        json.put("yzpzzlDm", yzpzzlDm.getQxyCode());
        // The period sent is the month after skssqz; year and period are both read from the
        // shifted date, so a year rollover in that date carries into the year field.
        Date sbqj = DateUtils.addMonth(skssqz, 1);
        Calendar sbqjC = Calendar.getInstance();
        sbqjC.setTime(sbqj);
        json.put("year", sbqjC.get(Calendar.YEAR));
        json.put("period", (sbqjC.get(Calendar.MONTH) + 1));
        json.put("ssqQ", DateUtils.format(skssqq));
        json.put("ssqZ", DateUtils.format(skssqz));
        json.put("aggOrgId", qyId);
        JSONObject rep = req("/v2/tax/qys/loadCancelDeclareTask", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    /**
     * 获取web页面地址
     *
     * @param qyId 企业id
     * @return url
     */
    public static TaxResult<Object> getQxyWebUrl(String qyId) {
        JSONObject json = new JSONObject();
        json.put("pageName", "ttk-tax-app-rpa-declare-payment");
        json.put("aggOrgId", qyId);
        JSONObject rep = req("/AGG/getWebUrl", json.toJSONString());
        // The raw response is wrapped directly instead of going through parseRep, so the caller
        // reads the URL out of the untyped JSON itself.
        return new TaxResult<>(rep);
    }

    /**
     * 申报
     */
    public static TaxResult<RepDeclareTaskData> declare(String qyId, Date sbqj, String bwKey, String bwContent) {
        // Passes an empty option list, which keeps optionCodeList out of the request.
        return declare(qyId,sbqj,bwKey,bwContent,new ArrayList<>());
    }

    /**
     * 申报
     */
    public static TaxResult<RepDeclareTaskData> declare(String qyId, Date sbqj, String bwKey, String bwContent, List<DiaologOption> options) {
        // year and period come from sbqj, so the caller must pass the declaration period, not the
        // tax period.
        Calendar c = Calendar.getInstance();
        c.setTime(sbqj);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        JSONObject json = new JSONObject();
        json.put("year", year);
        json.put("period", month);
        json.put("aggOrgId", qyId);
        json.put("kkfs", "1");
        // Read from the config on every call, so a change takes effect on the next declaration
        // without a restart.
        boolean isDirectDeclare = QxyCfgHelper.getConfig().isDirectDeclare();
        json.put("isDirectDeclare", isDirectDeclare);
        // bwKey lets the caller choose the field name that carries the declaration content.
        json.put(bwKey, bwContent);
        // Options are added only when the list is non-null and non-empty.
        if (options != null && options.size() > 0) {
            json.put("optionCodeList", JSON.toJSON(options));
        }
        JSONObject rep = req("/v2/tax/qys/writeTaxData", json.toJSONString());
        return QxyRepHelper.parseRep(new RepDeclareTaskData(), rep);
    }

    /**
     * 财报申报
     */
    public static TaxResult<RepDeclareTaskData> declareFi(String qyId, Date sbqj, String bwContent, List<Map<String, String>> attachmentsData) {
        QxyConfig cfg = QxyCfgHelper.getConfig();
        Calendar c = Calendar.getInstance();
        c.setTime(sbqj);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        JSONObject json = new JSONObject();
        json.put("year", year);
        json.put("period", month);
        json.put("aggOrgId", qyId);
        boolean isDirectDeclare = QxyCfgHelper.getConfig().isDirectDeclare();
        json.put("isDirectDeclare", isDirectDeclare);
        // The cbzldm config flag is sent as overloadKjzdzz.
        json.put("overloadKjzdzz", cfg.isCbzldmConfig());
        // 填充报文数据
        json.put("cbData", bwContent);
        // Only the first map of attachmentsData is merged, and putAll puts its keys at the top
        // level of the request, so a key such as year or aggOrgId in that map replaces the value
        // set above.
        if (!EmptyCheckUtils.isEmpty(attachmentsData)) {
            // 附件数据
            json.putAll(attachmentsData.get(0));
        }
        JSONObject rep = req("/v2/tax/qys/writeFiData", json.toJSONString());
        return QxyRepHelper.parseRep(new RepDeclareTaskData(), rep);
    }

    /**
     * Queries the state of a task started by one of the task methods, using the task id from that
     * earlier reply.
     */
    public static TaxResult<RepTaskData> getTaskStatus(String qyId, String taskId) {
        JSONObject json = new JSONObject();
        json.put("taskId", taskId);
        json.put("aggOrgId", qyId);
        JSONObject rep = req("/v2/tax/qys/queryTaskIdsInfo", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    /**
     * 下载电子完税证明
     */
    public static TaxResult<RepTaskData> downloadWspz(String qyId, List<ZsxmRequestData> requestData, Date declareDate) {

        // The common request is built from qyId and declareDate, and zsxmDtos is then added to it.
        JSONObject json = QxyReqHelper.buildCommonRequest(qyId, declareDate);
        // requestData is serialized and parsed back to a JSONArray, so zsxmDtos nests as a JSON
        // array rather than as an escaped string.
        String requestJson = JSONObject.toJSONString(requestData);
        json.put("zsxmDtos", JSON.parseArray(requestJson));
        String requestJsonString = json.toJSONString();
        logger.info("qxy-downloadVoucherReq qyId={} requestJson={}", qyId, requestJsonString);
        JSONObject rep = req("/v2/tax/qys/loadWszmTask", requestJsonString);
        logger.info("qxy-downloadVoucherRep qyId={} rep={}", qyId, rep.toJSONString());
        // Parsed into RepSendFileTaskData, the same reply type downloadDeclarePdf uses, even
        // though the declared result type is RepTaskData.
        return QxyRepHelper.parseRep(new RepSendFileTaskData(), rep);
    }

    /**
     * 下载申报表PDF，已过期的申报日期走往期接口
     */
    public static TaxResult<RepTaskData> downloadDeclarePdf(String qyId, ZsxmRequestData requestData, Date declareDate, SbpzMessageVo sbpzMessageVo) {

        JSONObject taskReq;
        String path;
        // The choice of endpoint and body depends only on isPassDate(declareDate): past dates use
        // the loadWqPdfTask request, others the loadPdfTask request, which is the only one that
        // uses sbpzMessageVo.
        if (QxyReqHelper.isPassDate(declareDate)) {
            taskReq = QxyReqHelper.buildPassDateReqData(qyId, requestData, declareDate);
            path = "/v2/tax/qys/loadWqPdfTask";
        } else {
            taskReq = QxyReqHelper.buildNowDateReqData(qyId, requestData, declareDate, sbpzMessageVo);
            path = "/v2/tax/qys/loadPdfTask";
        }
        String requestJsonString = taskReq.toJSONString();
        logger.info("qxy-downloadDeclarePdf path ={} qyId={} requestJson={}", path, qyId, requestJsonString);
        JSONObject rep = req(path, requestJsonString);
        logger.info("qxy-downloadDeclarePdfRep rep={}", rep.toJSONString());
        return QxyRepHelper.parseRep(new RepSendFileTaskData(), rep);
    }

    /**
     * Shared by create and modify; the request body is the same and only the endpoint path
     * differs.
     */
    private static TaxResult<RepCompanyInfoData> dealCompanyInfo(IdentityData loginInfo, String path){
        JSONObject json = QxyReqHelper.buildCompanyInfoReq(loginInfo);
        logger.info("qxy-dealCompanyInfo requestJson={}",json.toString());
        JSONObject rep = req(path, json.toJSONString());
        logger.info("qxy-dealCompanyInfo Rep rep={}",rep.toJSONString());
        return QxyRepHelper.parseRep(new RepCompanyInfoData(), rep);
    }

    /**
     * 根据公司信息同步创建到开放平台
     * @param loginInfo 登录信息
     */
    public static TaxResult<RepCompanyInfoData> createCompanyInfo(IdentityData loginInfo){
        // Creates the company on the platform from the login identity, using the createInfo
        // endpoint.
        return dealCompanyInfo(loginInfo,"/v2/public/org/createInfo");
    }

    /**
     * 根据公司信息修改开放平台信息
     * @param loginInfo 登录信息
     */
    public static TaxResult<RepCompanyInfoData> modifyCompanyInfo(IdentityData loginInfo){
        // Updates the platform copy of the company, using the updateInfo endpoint.
        return dealCompanyInfo(loginInfo,"/v2/public/org/updateInfo");
    }

    /**
     * 虚号绑定
     */
    public static TaxResult bindXh(String phone, String xh) {
        // phoneNoA carries the real phone and phoneNoX the virtual number; unbindXh and updateXh
        // use the same two fields.
        JSONObject json = new JSONObject();
        json.put("phoneNoA", phone);
        json.put("phoneNoX", xh);
        JSONObject rep = req("/v2/sjhm/bindAxn", json.toJSONString());
        return QxyRepHelper.parseRep(new RepData(), rep);
    }

    /**
     * 虚号解绑
     */
    public static TaxResult unbindXh(String phone, String xh) {
        JSONObject json = new JSONObject();
        json.put("phoneNoA", phone);
        json.put("phoneNoX", xh);
        JSONObject rep = req("/v2/sjhm/unbind", json.toJSONString());
        return QxyRepHelper.parseRep(new RepData(), rep);
    }

    /**
     * 虚号修改手机号
     */
    public static TaxResult updateXh(String oldPhone, String newPhone, String xh) {
        JSONObject json = new JSONObject();
        // The number being replaced goes in oldNoA and the new one in phoneNoA, while xh stays the
        // same.
        json.put("oldNoA", oldPhone);
        json.put("phoneNoA", newPhone);
        json.put("phoneNoX", xh);
        JSONObject rep = req("/v2/sjhm/updateNoA", json.toJSONString());
        return QxyRepHelper.parseRep(new RepData(), rep);
    }

    /**
     * 获取期初
     */
    public static TaxResult<RepTaskData> startQcTask(String qyId, String yzpzzlDm, String zspmDm, String zlbsxlDm,
                                                     String templateCode, Date sbqj, Date skssqq, Date skssqz) {
        // year and period come from sbqj, while the ssqQ and ssqZ range comes from skssqq and
        // skssqz.
        Calendar c = Calendar.getInstance();
        c.setTime(sbqj);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        JSONObject json = new JSONObject();
        json.put("aggOrgId", qyId);
        json.put("year", year);
        json.put("period", month);
        JSONArray details = new JSONArray();
        JSONObject detail = new JSONObject();
        detail.put("yzpzzlDm", yzpzzlDm);
        detail.put("ssqQ", DateUtils.format(skssqq));
        detail.put("ssqZ", DateUtils.format(skssqz));
        // Optional codes are left out only when null; an empty string is still sent.
        if (zspmDm != null) {
            detail.put("zspmDm", zspmDm);
        }
        if (zlbsxlDm != null) {
            detail.put("zlbsxlDm", zlbsxlDm);
        }
        if (templateCode != null) {
            detail.put("templateCode", templateCode);
        }
        details.add(detail);
        // Sent as a one-element zsxmList, so one call requests initial data for one tax type.
        json.put("zsxmList", details);
        JSONObject rep = req("/v2/tax/qys/loadInitDataTask", json.toJSONString());

        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    /**
     * Reads the initial data keyed by company, year, period and yzpzzlDm rather than by task id,
     * so it is meant to be called after the startQcTask task has finished.
     */
    public static TaxResult<RepQcData> getQcData(String qyId, String yzpzzlDm, Date sbqj) {
        Calendar c = Calendar.getInstance();
        c.setTime(sbqj);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        JSONObject json = new JSONObject();
        json.put("aggOrgId", qyId);
        json.put("year", year);
        json.put("period", month);
        json.put("yzpzzlDm", yzpzzlDm);
        JSONObject rep = req("/v2/tax/qys/getInitData", json.toJSONString());
        return QxyRepHelper.parseRep(new RepQcData(), rep);
    }

    public static TaxResult<RepTaskData> startLoadDeclareInfoTask(String qyId, Date sbqj, Date sbrq) {
        Calendar c = Calendar.getInstance();
        c.setTime(sbqj);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        // A non-null sbrq replaces sbqj as the source of year and period; with a null sbrq the
        // sbqj month is used.
        if (sbrq != null) {
            c.setTime(sbrq);
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH) + 1;
        }
        JSONObject json = new JSONObject();
        json.put("aggOrgId", qyId);
        json.put("year", year);
        json.put("period", month);
        JSONObject rep = req("/v2/tax/qys/loadDeclareInfoTask", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    /**
     * Same endpoint as startLoadDeclareInfoTask, but year and period are passed directly, with
     * period already 1-based.
     */
    public static TaxResult<RepTaskData> loadSbxxTask(String qyId, int year, int period) {
        JSONObject json = new JSONObject();
        json.put("aggOrgId",qyId);
        json.put("year", year);
        json.put("period", period);
        JSONObject rep = req("/v2/tax/qys/loadDeclareInfoTask", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    /**
     * 获取申报信息
     * @param requestId 任务id
     */
    public static TaxResult<RepTaskData> getSbxx(String qyId, String requestId) {
        JSONObject json = new JSONObject();
        json.put("taskId", requestId);
        json.put("aggOrgId", qyId);
        JSONObject rep = req("/v2/tax/qys/queryTaskTaxInfo", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    /**
     * 发起历史数据采集任务
     */
    public static TaxResult<RepHistoryData> startHistoryTask(String appKey, String nsrsbh, String areaCode, String cjyfq, String cjyfz, String updateCache) {
        // appKey goes in the body here, separately from the key the client signs requests with.
        JSONObject json = new JSONObject();
        json.put("appKey", appKey);
        json.put("nsrsbh", nsrsbh);
        json.put("areaCode", areaCode);
        json.put("cjyfq", cjyfq);
        json.put("cjyfz", cjyfz);
        // cjyfq, cjyfz and updateCache are passed through as strings without any checks or
        // formatting.
        json.put("updateCache", updateCache);
        JSONObject rep = req("/v2/collect/beginFinTask", json.toJSONString());
        return QxyRepHelper.parseRep(new RepHistoryData(), rep);
    }

    /**
     * 获取历史数据采集任务结果
     */
    public static TaxResult<RepHistoryData> getHistoryData(String taskId, String nsrsbh, String taxType, String skssqq, String skssqz) {
        // Only taskId and nsrsbh are sent; taxType, skssqq and skssqz never reach the platform.
        JSONObject json = new JSONObject();
        json.put("taskId", taskId);
        json.put("nsrsbh", nsrsbh);
        JSONObject rep = req("/v2/collect/tax/getTaxInfo", json.toJSONString());
        // The caller's taxType and tax period are set on the result object before parsing, so the
        // parsed history result carries them beside the platform data.
        RepHistoryData repHistoryData = new RepHistoryData();
        repHistoryData.setTaxType(taxType);
        repHistoryData.setSkssqq(skssqq);
        repHistoryData.setSkssqz(skssqz);
        return QxyRepHelper.parseRep(repHistoryData, rep);
    }

}
