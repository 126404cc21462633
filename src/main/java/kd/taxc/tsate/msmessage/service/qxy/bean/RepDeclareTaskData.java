/*
 * Parses a declare-task reply whose data part is either one task object or an array of them. After
 * the base parse, afterParse runs four passes over that data: it appends check messages to the
 * failure text, collects screenshot URLs per taskId, swaps in a fixed text when a task's first
 * detail has code 2002, and keeps each task's tax dialog per taskId. The maps are read back
 * through getScreenUrl and getDialogInfos. parseDetailCodeStatus maps a task's first detail code
 * to a status.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;

public class RepDeclareTaskData extends RepTaskData {

    /**
     * Screenshot URLs keyed by taskId, filled by parseImageDetail and setScreenUrl.
     */
    private Map<String,List<String>> taskScreenUrl = new HashMap<>(8);

    private Map<String,JSONObject> dialogInfos = new HashMap<>(8);

    @Override
    public void afterParse(){
        super.afterParse();
        // parseErrorSpecial must run after parseErrorDetail so that a "2002" message replaces the
        // message built from checkMessage.
        parseErrorDetail();
        parseImageDetail();
        //填充人工标记的描述
        parseErrorSpecial();
        parseDialogDetail();
    }

    /**
     * Runs only on failure, when the data part is an object holding a checkMessage array. The
     * items are joined with no separator after the current message and a colon, so message "fail"
     * with ["a","b"] becomes "fail:ab".
     */
    private void parseErrorDetail(){
        if(!this.getSuccess()){
            if(this.getOriginData() instanceof  JSONObject){
                JSONObject json = (JSONObject) this.getOriginData();
                Object checkMessage = json.get("checkMessage");
                if(checkMessage instanceof JSONArray){
                    JSONArray errors = (JSONArray)checkMessage;
                    StringBuilder sb = new StringBuilder();
                    for (Object item : errors) {
                        sb.append(item.toString());
                    }
                    sb.insert(0,":");
                    sb.insert(0,this.getMessage());
                    this.setMessage(sb.toString());
                }
            }
        }
    }

    private void parseImageDetail(){
        // A single task object is wrapped into a one-item array so both reply shapes share the
        // loop below; any other data leaves the array empty.
        JSONArray array = new JSONArray();
        if(this.getOriginData() instanceof JSONObject){
            array.add(this.getOriginData());
        }else if(this.getOriginData() instanceof JSONArray){
            array = (JSONArray)this.getOriginData();
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject task = array.getJSONObject(i);
            String taskId = task.getString("taskId");
            List <String> imgList = new ArrayList<>(8);
            JSONArray detailArray = task.getJSONArray("detail");
            // A task without a detail array gets no entry, so getScreenUrl returns an empty list
            // for it. A later task with the same taskId overwrites an earlier one.
            if(detailArray==null){
                continue;
            }
            for (int z = 0; z < detailArray.size(); z++) {
                JSONObject detail = detailArray.getJSONObject(z);
                String url = detail.getString("screenshot");
                if(StringUtil.isNotEmpty(url)){
                    imgList.add(url);
                }
            }
            this.taskScreenUrl.put(taskId,imgList);
        }
    }

    private void parseDialogDetail(){
        JSONArray array = new JSONArray();
        if(this.getOriginData() instanceof JSONObject){
            array.add(this.getOriginData());
        }else if(this.getOriginData() instanceof JSONArray){
            array = (JSONArray)this.getOriginData();
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject task = array.getJSONObject(i);
            String taskId = task.getString("taskId");
            JSONObject  dialog = task.getJSONObject("taxDialogDto");
            // The dialog is stored wrapped under the taxDialogDto key, and only for tasks that
            // carry one.
            JSONObject dto = new JSONObject();
            dto.put("taxDialogDto", dialog);
            if(dialog!=null){
                this.dialogInfos.put(taskId,dto);
            }
        }
    }

    private void parseErrorSpecial(){
        JSONArray array = new JSONArray();
        if(this.getOriginData() instanceof JSONObject){
            array.add(this.getOriginData());
        }else if(this.getOriginData() instanceof JSONArray){
            array = (JSONArray)this.getOriginData();
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject task = array.getJSONObject(i);
            JSONArray details = task.getJSONArray("detail");
            if(details==null||details.size()<=0){
                continue;
            }
            // Only the first detail of each task is checked, and the first task whose code is 2002
            // ends the scan.
            JSONObject detail = details.getJSONObject(0);
            if(detail==null){
                continue;
            }
            String code = detail.getString("code");
            if("2002".equals(code)){
                this.setMessage(ResManager.loadKDString("已在其他渠道完成业务操作，人工核实后请手工标记任务状态", "RepDeclareTaskData_2",
                        "taxc-tsate-mservice", new Object[0]));
                return;
            }
        }
    }

    @Override
    protected QxyBusinessStatusEnum parseDetailCodeStatus(JSONObject task){
        // Reads the first detail's code: 2000 maps to SUCCESS and any other code to FAILD. A
        // missing detail array, an empty array or a missing code sets an error message and also
        // gives FAILD.
        QxyBusinessStatusEnum status = null;
        JSONArray details = task.getJSONArray("detail");
        String code = null;
        if(details!=null&&details.size()>0){
            JSONObject detail = details.getJSONObject(0);
            if(detail!=null){
                code = detail.getString("code");
            }
        }
        if(code == null){
            this.setMessage(ResManager.loadKDString("异常！企享云申报任务状态未返回code", "RepDeclareTaskData_3",
                    "taxc-tsate-mservice", new Object[0]));
            status = QxyBusinessStatusEnum.FAILD;
        }else{
            if("2000".equals(code)){
                status = QxyBusinessStatusEnum.SUCCESS;
            }else{
                status = QxyBusinessStatusEnum.FAILD;
            }
        }
        return status;
    }

    /**
     * Returns an empty immutable list for an unknown taskId instead of null.
     */
    public List<String> getScreenUrl(String taskId){
        List<String> list = taskScreenUrl.get(taskId);
        if(list==null){
            return Collections.emptyList();
        }
        return list;
    }

    public void setScreenUrl(String taskId,List<String> urls){
        this.taskScreenUrl.put(taskId,urls);
    }

    /**
     * Returns the internal map itself, so callers see and change the same entries.
     */
    public Map<String,JSONObject> getDialogInfos(){
        return this.dialogInfos;
    }

}
