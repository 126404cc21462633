/*
 * A single entry point that returns nothing, so each implementation records its outcome itself.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz;

import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

/**
 * 申报事项下载策略（按任务编码 + 通道选择，见 SbsxxxzHandlerStrategyEnums）
 */
public interface SbsxxzHandlerStrategy {

    void handlerSbsxxzDownLoad(SBMessageBaseVo vo);
}
