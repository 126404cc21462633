/*
 * Runs SbpzSssqUpgradeService.afterExecuteSqlWithResult with all arguments null as an upgrade
 * step, logging and swallowing any exception so the surrounding upgrade continues.
 */
package kd.taxc.tsate.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.upgrade.ITsateUpgradService;
import kd.taxc.tsate.common.util.ExceptionUtil;

public class SbpzSssqService implements ITsateUpgradService {

    Log logger =  LogFactory.getLog(SbpzSssqService.class);

    @Override
    public String getName() {
        return ResManager.loadKDString("申报凭证升级所属税期","SbpzSssqService_0","taxc-tsate-mservice",new Object[0]);
    }

    @Override
    public void upgrade(String id) {
        try {
            // The returned result is discarded, so only a thrown exception is logged.
            new SbpzSssqUpgradeService().afterExecuteSqlWithResult(null,null,null,null);
        }catch (Exception e){
            //不中断流程，报错可以忽略
            logger.error("申报凭证所属税期属性升级失败："+ ExceptionUtil.toString(e));
        }
    }
}
