/*
 * Static factories that build ApiResult instances with the success flag, data, message and error
 * code set together.
 */
package kd.taxc.tsate.msmessage.domain;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;

public class CustomApiResult extends ApiResult {

    /**
     * Same as dealResponse with isSuccess fixed to true.
     */
    public static ApiResult success(Object data, String message, String errorCode) {
        CustomApiResult result = new CustomApiResult();
        result.setSuccess(true);
        result.setData(data);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    public static ApiResult dealResponse(Object data, String message, String errorCode, boolean isSuccess) {
        CustomApiResult result = new CustomApiResult();
        result.setSuccess(isSuccess);
        result.setData(data);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    public static ApiResult buildDefultFailResponse() {
        // The default failure carries no data, a localised message and error code "3".
        return dealResponse(null, ResManager.loadKDString("调用失败","CustomApiResult_0","taxc-tsate-mservice"), "3", false);
    }
}
