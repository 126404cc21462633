/*
 * Parses the reply to a query for already-declared data for one tax type and period, which the
 * caller sets through taxType, skssqq and skssqz before parsing. afterParse replaces the base
 * success rule with success flag true plus code 2000, then reads the data part's status. Status 1
 * means still running, 3 leads to isStatusDetailSuccess and then dealResponseReult, and other
 * values fail. On a match, dealResponseReult flattens the chosen report into repData and records
 * sbrq; the failure branches set success false with a message.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyCbZlbsxlDmEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPzlDmEnum;

public class RepHistoryData extends RepData{

    private static final Log logger = LogFactory.getLog(RepHistoryData.class);

    private String taxType;

    private String skssqq;

    private String skssqz;

    private String sbrq;

    /**
     * Task status from the data part. It is 0 until afterParse reads one, and it is also set to 1
     * when the main sub-status is still running.
     */
    private int status;

    /**
     * 错误编码是否为2000
     */
    public boolean isSuccessErroCode() {
        return "2000".equals(this.erroCode);
    }

    /**
     * 响应中success是否为true
     */
    public boolean successIsTrue() {
        // Reads from repData, so it must run before afterParse swaps repData for the data part; a
        // missing flag counts as false.
        Boolean isSuccess = this.repData.getBoolean("success");
        if (isSuccess == null) {
            return false;
        } else {
            return isSuccess;
        }
    }

    @Override
    public void afterParse(){
        try {
            // Example: {success:true, code:"2000"} gives true here, even though the base parse set
            // false for any code but SUCCESS.
            setSuccess(successIsTrue() && isSuccessErroCode());
            Object data = this.getOriginData();
            // A non-object data part, or one without status, leaves success as set above, with no
            // message.
            if (!(data instanceof JSONObject)) {
                return;
            }
            JSONObject dataJsonObject = (JSONObject) data;
            if (!dataJsonObject.containsKey("status")) {
                return;
            }
            // From here repData is the data part, not the whole reply.
            this.setRepData(dataJsonObject);
            // 状态
            int status = dataJsonObject.getInteger("status");
            setStatus(status);
            // 状态值:1任务还在进行中，3继续校验状态详情，其他返回失败
            switch (status) {
                case 1:
                    setStatusInfo(false, "查询已申报数据-企享云当前任务进行中");
                    return;
                case 3:
                    if (!isStatusDetailSuccess(dataJsonObject)) {
                        return;
                    }
                    dealResponseReult(dataJsonObject);
                    return;
                default:
                    String errorString;
                    if (dataJsonObject.containsKey("statusMsg")) {
                        errorString = dataJsonObject.getString("statusMsg");
                    } else {
                        errorString = "查询已申报数据-企享云接口返回失败";
                    }
                    setStatusInfo(false, errorString);
                    return;
            }
        } catch (Exception e) {
            // Any error in the steps above, such as a missing or non-object field, turns into a
            // failure carrying the exception's message.
            this.setSuccess(false);
            this.setMessage(e.getMessage());
            logger.error(e.getMessage(), e);
        }
    }

    public String getTaskId(){
        // Returns an empty string when the data part is not an object or has no taskId.
        String taskId = "";
        if (this.getOriginData() instanceof JSONObject) {
            JSONObject valueData = (JSONObject) this.getOriginData();
            if (valueData.containsKey("taskId")) {
                taskId = valueData.getString("taskId");
            }
        }
        return taskId;
    }


    public void setStatusInfo(boolean isSuccess, String message){
        setSuccess(isSuccess);
        setMessage(message);
    }

    /**
     * 校验任务状态详情
     */
    public  boolean isStatusDetailSuccess(JSONObject dataJsonObject){
        // 返回子状态详情
        if (!dataJsonObject.containsKey("statusDetails")) {
            setStatusInfo(false, "返回数据中未包含任务状态详情。");
            return false;
        }
        JSONObject statusDetails = dataJsonObject.getJSONObject("statusDetails");
        // 大的分组任务总状态
        if (!statusDetails.containsKey("main")) {
            setStatusInfo(false, "返回数据中未包含分组任务总状态。");
            return false;
        }
        // Only main 3 passes and returns true. Main 1 also sets status to 1 and reports the task
        // as running, and any other value reports the query as failed.
        int main = statusDetails.getInteger("main");
        // 只处理1(进行中)和3两种状态值，其他返回失败
        if (main == 1 || main == 3) {
            if (main == 1) {
                setStatus(1);
                setStatusInfo(false, ResManager.loadKDString("查询已申报数据-企享云当前任务进行中", "RepHistoryData_1",
                        "taxc-tsate-mservice", new Object[0]));
                return false;
            }
        } else {
            setStatusInfo(false, ResManager.loadKDString("查询已申报数据-企享云接口返回失败", "RepHistoryData_0",
                    "taxc-tsate-mservice", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * In afterParse this runs only after isStatusDetailSuccess passes. A result without an sb
     * object raises an error that afterParse catches as a failure.
     */
    public void dealResponseReult(JSONObject dataJsonObject) {
        if (!dataJsonObject.containsKey("result")) {
            this.setRepData(dataJsonObject);
            setStatusInfo(false, ResManager.loadKDString("返回数据中找不到选择申报表对应申报属期数据，无法获取。", "RepHistoryData_2",
                    "taxc-tsate-mservice", new Object[0]));
                    return;
        }
        JSONObject result = dataJsonObject.getJSONObject("result");
        JSONObject sb = result.getJSONObject("sb");
        // Tax types whose code matches a declare type in QxyCbZlbsxlDmEnum read finRptList; all
        // others read taxRptList.
        Set<String> cbCode = Arrays.stream(QxyCbZlbsxlDmEnum.values()).map(cbEnum -> cbEnum.getDeclareType().getCode()).collect(Collectors.toSet());
        JSONArray rptList = null;
        if (cbCode.contains(getTaxType())) {
            rptList = sb.getJSONArray("finRptList");
        } else {
            rptList = sb.getJSONArray("taxRptList");
        }
        if (rptList == null || rptList.isEmpty()) {
            setStatusInfo(false, ResManager.loadKDString("返回数据中找不到选择申报表对应申报属期数据，无法获取。", "RepHistoryData_2",
                    "taxc-tsate-mservice", new Object[0]));
                    return;
        }
        // The first entry of the asked form (its QxyPzlDmEnum code for the type and period)
        // matching both period bounds wins. If none matches, the record fails as for an empty list.
        String yzpzzlDm = QxyPzlDmEnum.getQxyCodeBySsqAndTaxTypeCode(getTaxType(), DateUtils.stringToDate(getSkssqq()), DateUtils.stringToDate(getSkssqz()));
        // Periods compare as raw strings, so skssqq and skssqz must be written in the same form as
        // the reply's ssqq and ssqz.
        for (Object o : rptList) {
            JSONObject taxRptJSONObject = (JSONObject) o;
            if (yzpzzlDm.equals(taxRptJSONObject.getString("yzpzzlDm")) && getSkssqq().equals(taxRptJSONObject.getString("ssqq")) && getSkssqz().equals(taxRptJSONObject.getString("ssqz"))) {
                JSONArray resultData = taxRptJSONObject.getJSONArray("resultData");
                //转成平铺结构
                JSONObject newJSONObject = new JSONObject();
                // Merges the key-value pairs of every resultData entry into one object, with later
                // entries overwriting earlier ones: [{a:1},{a:2,b:3}] gives {a:2,b:3}.
                for (int i = 0; i < resultData.size(); i++) {
                    JSONObject sbDataJSONObject = resultData.getJSONObject(i);
                    Set<Map.Entry<String, Object>> entries = sbDataJSONObject.entrySet();
                    for (Map.Entry<String, Object> entry : entries) {
                        newJSONObject.put(entry.getKey(), entry.getValue());
                    }
                }
                //设置申报日期
                setSbrq(taxRptJSONObject.getString("taxRq"));
                this.setRepData(newJSONObject);
                return;
            }
        }
        setStatusInfo(false, ResManager.loadKDString("返回数据中找不到选择申报表对应申报属期数据，无法获取。", "RepHistoryData_2",
                "taxc-tsate-mservice", new Object[0]));
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }


    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    public String getSbrq() {
        return sbrq;
    }

    public void setSbrq(String sbrq) {
        this.sbrq = sbrq;
    }
}
