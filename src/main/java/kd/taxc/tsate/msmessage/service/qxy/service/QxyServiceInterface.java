/*
 * This is a contract only. sendTask returns a raw TaxResult, and each implementation decides how
 * syncData later finds the result for the same vo.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

/**
 * 企享云任务服务：sendTask 发起任务，syncData 同步任务结果
 */
public interface QxyServiceInterface {

    void syncData(SBMessageBaseVo vo);

    TaxResult sendTask(SBMessageBaseVo vo);
}
