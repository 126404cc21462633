/*
 * Takes the initData field of an object data part after the base parse and keeps it as qcData; for
 * any other data shape, qcData stays as it was.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONObject;

public class RepQcData extends RepData {
    Object qcData;

    public Object getQcData() {
        return qcData;
    }

    public void setQcData(JSONObject qcData) {
        this.qcData = qcData;
    }

    @Override
    public void afterParse(){
        super.afterParse();
        parseQcData();
    }

    private void parseQcData(){
        Object data = this.getOriginData();
        if(data instanceof JSONObject){
            JSONObject json = (JSONObject) data;
            qcData = json.get("initData");
        }
    }

}
