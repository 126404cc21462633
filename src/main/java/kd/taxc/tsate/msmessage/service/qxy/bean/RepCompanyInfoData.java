/*
 * Reads aggOrgId and taskId out of the reply data. Both return null when the data is not a JSON
 * object or the key is absent.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 企业创建/修改响应：data 含企享云企业id aggOrgId 与登录校验任务 taskId
 */
public class RepCompanyInfoData extends RepData {

    private String getDataString(String key) {
        Object data = getOriginData();
        return data instanceof JSONObject ? ((JSONObject) data).getString(key) : null;
    }

    public String getQyxOrgId() {
        return getDataString("aggOrgId");
    }

    public String getTaskId() {
        return getDataString("taskId");
    }
}
