/*
 * Holds one parsed response from a service call. parse reads the JSON envelope's reqId, code,
 * message and data fields into the fields below and then decides success. beforParse and
 * afterParse are empty hooks that subclasses override to read the data part further. wrap copies
 * the request id and raw data onto another response object, so it can carry on from the same
 * reply. toString prints the stored JSON when one is set.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RepData {

    private static final Log logger = LogFactory.getLog(RepData.class);

    /**
     * 原始数据
     */
    protected Object originData;

    /**
     * The whole response JSON as given to parse; subclasses may replace it with a narrower object.
     */
    protected JSONObject repData;

    protected String reqId;

    /**
     * 错误编码
     */
    protected String erroCode;

    protected Boolean success;

    protected String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErroCode() {
        return erroCode;
    }

    public void setErroCode(String erroCode) {
        this.erroCode = erroCode;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Object getOriginData() {
        return originData;
    }

    public void setOriginData(Object originData) {
        this.originData = originData;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public JSONObject getRepData() {
        return repData;
    }

    public void setRepData(JSONObject repData) {
        this.repData = repData;
    }

    public <T extends RepData> T wrap(T t) {
        t.setReqId(this.getReqId());
        t.setOriginData(originData);
        return t;
    }

    public void beforParse(){

    }

    public void afterParse(){

    }

    public void parse(JSONObject repJson){
        beforParse();
        this.repData = repJson;
        String reqId = repJson.getString("reqId");
        String errCode = repJson.getString("code");
        String message = repJson.getString("message");
        Object responseData = repJson.get("data");
        erroCode = errCode;
        this.message = message;
        this.reqId = reqId;
        originData = responseData;
        logger.info("请求流水号：{}", reqId);
        // Success needs both the success flag true and code SUCCESS. A missing flag reads as null
        // and counts as false, so {success:true, code:"2000"} fails here.
        setSuccess(Boolean.TRUE.equals(repJson.getBoolean("success")) && !this.isFaild());
        setMessage(message);
        setMessage(message);
        afterParse();
    }

    public boolean isFaild(){
       return !"SUCCESS".equals(erroCode);
    }

    @Override
    public String toString() {
        if(repData!=null){
            return repData.toJSONString();
        }
        return super.toString();
    }

    /**
     * True only when the code is not SUCCESS and no data part was received.
     */
    public boolean isFaildWithNoData(){
        return !"SUCCESS".equals(erroCode) && originData == null;
    }
}
