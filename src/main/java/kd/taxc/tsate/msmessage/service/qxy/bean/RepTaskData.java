/*
 * Reads task fields from a reply whose data is either one task object or an array of tasks.
 * getTask picks the object, or the first element of the array, and the task accessors return null
 * when there is none. getTaskStatus maps businessStatus and lets subclasses refine SUCCESS through
 * parseDetailCodeStatus.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;

/**
 * 任务类响应：data 为一个任务对象或任务数组，取第一个任务
 */
public class RepTaskData extends RepData {

    private JSONObject getTask() {
        Object data = getOriginData();
        if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            // An empty array gives no task; elements after the first are ignored.
            return array.isEmpty() ? null : array.getJSONObject(0);
        }
        return data instanceof JSONObject ? (JSONObject) data : null;
    }

    public String getTaskId() {
        JSONObject task = getTask();
        return task == null ? null : task.getString("taskId");
    }

    /**
     * businessStatus of the task; a finished successful task is refined by parseDetailCodeStatus.
     */
    public QxyBusinessStatusEnum getTaskStatus() {
        JSONObject task = getTask();
        if (task == null) {
            return null;
        }
        QxyBusinessStatusEnum status = QxyBusinessStatusEnum.valueOfCode(task.getString("businessStatus"));
        // Only SUCCESS is passed to the hook; other statuses, such as RUNNING, are returned as
        // mapped.
        return status == QxyBusinessStatusEnum.SUCCESS ? parseDetailCodeStatus(task) : status;
    }

    protected QxyBusinessStatusEnum parseDetailCodeStatus(JSONObject task) {
        // Base behaviour keeps SUCCESS; subclasses override this to read the task's detail codes.
        return QxyBusinessStatusEnum.SUCCESS;
    }

    public JSONObject getDetailInfo() {
        JSONObject task = getTask();
        JSONArray details = task == null ? null : task.getJSONArray("detail");
        // Returns the first detail entry, or null when detail is missing or empty.
        return details == null || details.isEmpty() ? null : details.getJSONObject(0);
    }

    /**
     * The task's own message, else the message of the reply.
     */
    public String getTaskResultMessage() {
        JSONObject task = getTask();
        String message = task == null ? null : task.getString("message");
        return message == null ? getMessage() : message;
    }
}
