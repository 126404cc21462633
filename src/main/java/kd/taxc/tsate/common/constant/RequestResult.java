package kd.taxc.tsate.common.constant;

import kd.bos.entity.api.ApiResult;

/**
 * Reply of a dispatched service, read back from its JSON text: the same fields as a web-API result.
 */
public class RequestResult extends ApiResult {
}
