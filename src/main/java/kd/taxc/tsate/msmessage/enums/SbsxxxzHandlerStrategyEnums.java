/*
 * Looks up the declaration-items handler for a strategy key. Each constant rebuilds its key from
 * its task code and its supplier's code through SbsxxzStrategyFactory.genKeyByTaskTypeAndChannel.
 * The matching constant returns a new handler from its constructor reference; only QXY with task
 * code SBSXXZ is registered.
 */
package kd.taxc.tsate.msmessage.enums;

import java.util.function.Supplier;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzStrategyFactory;
import kd.taxc.tsate.msmessage.service.sbsxxz.qxy.QxyHandlerSbqcStrategy;

/**
 * 申报事项下载策略：任务编码（任务类型编码）+ 通道编码 -> 处理类
 */
public enum SbsxxxzHandlerStrategyEnums {
    QXY_SBSXXZ("SBSXXZ", SupplierEnum.QXY, QxyHandlerSbqcStrategy::new);

    private final String taskCode;
    private final SupplierEnum supplier;
    private final Supplier<SbsxxzHandlerStrategy> strategy;

    SbsxxxzHandlerStrategyEnums(String taskCode, SupplierEnum supplier, Supplier<SbsxxzHandlerStrategy> strategy) {
        this.taskCode = taskCode;
        this.supplier = supplier;
        this.strategy = strategy;
    }

    /**
     * null for an unknown key.
     */
    public static SbsxxzHandlerStrategy getSbsxxxzHandlerEnumsByKey(String key) {
        for (SbsxxxzHandlerStrategyEnums value : values()) {
            // The key is recomputed on every call, so it follows the factory's key format rather
            // than a stored copy.
            if (SbsxxzStrategyFactory.genKeyByTaskTypeAndChannel(value.taskCode, value.supplier.getCode()).equals(key)) {
                return value.strategy.get();
            }
        }
        return null;
    }
}
