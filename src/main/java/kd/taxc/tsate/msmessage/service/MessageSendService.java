/*
 * Declares every operation a channel service can answer, each taking the shared vo and returning
 * an ApiResult. Six methods are abstract. The others default to
 * CustomApiResult.buildDefultFailResponse, so a channel that does not override one answers with
 * that failure instead of throwing.
 */
package kd.taxc.tsate.msmessage.service;

import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

/**
 * 通道服务：SupplierTaskServiceHelper 按 web key 反射调用，通道不支持的操作返回默认失败
 */
public interface MessageSendService {

    ApiResult sendMessage(SBMessageBaseVo vo);

    ApiResult paymentRequest(SBMessageBaseVo vo);

    ApiResult verify(SBMessageBaseVo vo);

    ApiResult screenshot(SBMessageBaseVo vo);

    ApiResult downloadVoucher(SBMessageBaseVo vo);

    /**
     * refresh has no web key in DeclareMethodEnums; in the qxy implementation it follows up the
     * task that another method started.
     */
    ApiResult refresh(SBMessageBaseVo vo);

    default ApiResult undo(SBMessageBaseVo vo) {
        return CustomApiResult.buildDefultFailResponse();
    }

    default ApiResult addSbQzsbBean(SBMessageBaseVo vo) {
        return CustomApiResult.buildDefultFailResponse();
    }

    default ApiResult downloadVerification(SBMessageBaseVo vo) {
        return CustomApiResult.buildDefultFailResponse();
    }

    default ApiResult syncTaxStatus(SBMessageBaseVo vo) {
        return CustomApiResult.buildDefultFailResponse();
    }

    default ApiResult downloadHistory(SBMessageBaseVo vo) {
        return CustomApiResult.buildDefultFailResponse();
    }

    default ApiResult downloadQc(SBMessageBaseVo vo) {
        return CustomApiResult.buildDefultFailResponse();
    }

    default ApiResult downloadSbsxxz(SBMessageBaseVo vo) {
        return CustomApiResult.buildDefultFailResponse();
    }
}
