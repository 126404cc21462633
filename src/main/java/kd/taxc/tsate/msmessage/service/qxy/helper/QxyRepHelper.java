package kd.taxc.tsate.msmessage.service.qxy.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepCompanyInfoData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepSyncDeclareTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * 企享云响应解析与任务状态回写
 */
public class QxyRepHelper {

    /**
     * Parses the reply into the bean and wraps it; the bean is the data on failure too. A missing
     * reply or success flag counts as failure.
     */
    public static <T extends RepData> TaxResult<T> parseRep(T bean, JSONObject rep) {
        JSONObject reply = rep == null ? new JSONObject() : rep;
        if (reply.getBoolean("success") == null) {
            reply.put("success", false);
        }
        bean.parse(reply);
        TaxResult<T> result = new TaxResult<>();
        result.setSuccess(Boolean.TRUE.equals(bean.getSuccess()));
        result.setCode(bean.getErroCode());
        result.setMessage(bean.getMessage() == null && !result.isSuccess()
                ? ResManager.loadKDString("企享云接口无响应", "QxyRepHelper_0", "taxc-tsate-mservice", new Object[0]) : bean.getMessage());
        result.setData(bean);
        return result;
    }

    /**
     * The sync bean gets the reply, its data and outcome.
     */
    public static void translate(RepData src, RepSyncDeclareTaskData dst) {
        src.wrap(dst);
        dst.setRepData(src.getRepData());
        dst.setSuccess(src.getSuccess());
        dst.setErroCode(src.getErroCode());
        dst.setMessage(src.getMessage());
    }

    public static boolean isRunningTask(TaxResult<RepTaskData> result) {
        QxyBusinessStatusEnum status = result.getData() == null ? null : result.getData().getTaskStatus();
        return QxyBusinessStatusEnum.NOTSTART == status || QxyBusinessStatusEnum.RUNNING == status;
    }

    /**
     * A finished task: the record becomes 2 on SUCCESS, else 3 with the task message; the record's
     * request rows are closed the same way.
     */
    public static void updateSingleTaskStatus(TaxResult<RepTaskData> result, Long recordId, long requestId) {
        RepTaskData data = result.getData();
        if (data != null && QxyBusinessStatusEnum.SUCCESS == data.getTaskStatus()) {
            DirectDeclareLogUtils.updateStatus(recordId, ExecuteStatusEnum.SUCCESS.getCode(), new StringBuilder());
            TsateRequestInfoBusiness.updateStatus(String.valueOf(recordId), ExecuteStatusEnum.SUCCESS);
        } else {
            updateSingleTaskFailStatus(result, recordId, requestId, data == null ? result.getMessage() : data.getTaskResultMessage());
        }
    }

    public static void updateSingleTaskFailStatus(TaxResult<RepTaskData> result, Long recordId, long requestId, String msg) {
        DirectDeclareLogUtils.updateStatus(recordId, ExecuteStatusEnum.FAIL.getCode(), new StringBuilder(msg == null ? "" : msg));
        TsateRequestInfoBusiness.updateStatus(String.valueOf(recordId), ExecuteStatusEnum.FAIL);
    }

    /**
     * On a failed reply or no data the message goes into out and the answer is true.
     */
    public static boolean checkRepDataAndBuildErroApiResult(TaxResult<RepCompanyInfoData> result, ApiResult out) {
        if (result.isSuccess() && result.getData() != null) {
            return false;
        }
        out.setSuccess(false);
        out.setMessage(result.getMessage());
        return true;
    }

    public static <T> void resultFaild(TaxResult<T> result, String msg) {
        result.setSuccess(false);
        result.setMessage(msg);
    }

    public static <T> void resultSuccess(TaxResult<T> result, T data) {
        result.setSuccess(true);
        result.setData(data);
    }
}
