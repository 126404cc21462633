/*
 * Parses a declare-task sync reply, whose data part is one task object or an array of them, and
 * looks up the state of one declaration form and period within one task.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPzlDmEnum;

public class RepSyncDeclareTaskData extends RepTaskData {

    @Override
    public void afterParse(){
        super.afterParse();
    }

    public String getState(String taskId, QxyPzlDmEnum yzpzzldm,Date skssqq,Date skssqz){
        // Dates are formatted as yyyy-MM-dd to match the fromDate and toDate strings. A null date
        // becomes an empty string and only matches an empty field.
        String skssqqStr = skssqq==null?"": DateUtils.format(skssqq,"yyyy-MM-dd");
        String skssqzStr = skssqz==null?"":DateUtils.format(skssqz,"yyyy-MM-dd");
        JSONArray array = new JSONArray();
        if (this.getOriginData() instanceof JSONObject) {
            array.add(this.getOriginData());
        } else if (this.getOriginData() instanceof JSONArray) {
            array = (JSONArray) this.getOriginData();
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject task = array.getJSONObject(i);
            String itemTaskId = task.getString("taskId");
            // When the task matches but none of its details does, the loop moves on to any later
            // task with the same taskId before giving up.
            if(itemTaskId.equals(taskId)){
                JSONArray detailArray = task.getJSONArray("detail");
                if (detailArray == null) {
                    return "statenotfound";
                }
                for (int z = 0; z < detailArray.size(); z++) {
                    JSONObject detail = detailArray.getJSONObject(z);
                    String state = detail.getString("state");
                    String yzpzzl = detail.getString("yzpzzlDm");
                    String fromDate = detail.getString("fromDate");
                    String toDate = detail.getString("toDate");
                    // A null form never matches, so the result is then statenotfound.
                    if(yzpzzldm != null && yzpzzldm.getQxyCode().equals(yzpzzl)){
                        if(skssqqStr.equals(fromDate)&&skssqzStr.equals(toDate)){
                            return state;
                        }
                    }
                }
            }
        }
        return "statenotfound";
    }

}
