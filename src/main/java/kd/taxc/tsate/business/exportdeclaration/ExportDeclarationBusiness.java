package kd.taxc.tsate.business.exportdeclaration;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * 出口报关单下载
 */
public class ExportDeclarationBusiness {

    private static final Log LOGGER = LogFactory.getLog(ExportDeclarationBusiness.class);

    /**
     * This program names no source of export declarations, so the record named by recordid is
     * marked failed with a log saying so.
     */
    public static void downloadExportDeclaration(Map<String, Object> params) {
        String msg = ResManager.loadKDString("未配置出口报关单的数据来源，出口报关单下载未执行", "ExportDeclarationBusiness_0", "taxc-tsate-mservice", new Object[0]);
        LOGGER.info(msg + params);
        if (EmptyCheckUtils.isNotEmpty(params.get("recordid"))) {
            DirectDeclareLogUtils.updateStatus(Long.valueOf(String.valueOf(params.get("recordid"))), "3", new StringBuilder(msg));
        }
    }
}
