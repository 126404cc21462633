/*
 * Picks the declaration item download handler for a task and a supplier channel, then runs it. The
 * key joins the task code and the channel code with no separator, and the handler is looked up by
 * that key. An unknown key throws instead of returning null, so doCommonHandler always has a
 * handler to call.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.enums.SbsxxxzHandlerStrategyEnums;

/**
 * 申报事项下载策略工厂
 *
 */
public class SbsxxzStrategyFactory {

	private static Log logger = LogFactory.getLog(SbsxxzStrategyFactory.class);

	public static String genKeyByTaskTypeAndChannel(String taskType, String channelNumber) {
		// Task code "A" with channel "B" gives "AB". Different pairs can therefore build the same
		// key.
		return taskType + channelNumber;
	}

	public static SbsxxzHandlerStrategy getStrategy(String key) {
		SbsxxzHandlerStrategy strategy = SbsxxxzHandlerStrategyEnums.getSbsxxxzHandlerEnumsByKey(key);
		if (strategy == null) {
			throw new KDBizException(ResManager.loadKDString("未找到对应的处理类,请联系技术人员查看", "SbsxxzStrategyFactory_0", "taxc-tsate-mservice", new Object[0]));
		}
		return strategy;
	}

	public static void doCommonHandler(SBMessageBaseVo vo, SupplierEnum supplier) {
		// The message is converted first, because the task code used in the key is read from the
		// converted form.
		SbsxxzMessageVo sbsxxzVo = vo.handler(SbsxxzMessageVo.class);
		String taskCode = sbsxxzVo.getString(SbsxxzMessageVo.Key.TASK_CODE);
		logger.info("{} 申报事项信息查询下载开始 recordId={} 纳税人识别号={} 任务编码={}", supplier.getName(), vo.getId(), vo.getNsrsbh(),taskCode);
		SbsxxzHandlerStrategy strategy = getStrategy(genKeyByTaskTypeAndChannel(taskCode, supplier.getCode()));
		strategy.handlerSbsxxzDownLoad(sbsxxzVo);
	}

}
