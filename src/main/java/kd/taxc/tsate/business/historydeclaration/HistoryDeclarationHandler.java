/*
 * Callback run after declared or opening data is saved, given both input maps.
 */
package kd.taxc.tsate.business.historydeclaration;

import java.util.Map;

/**
 * 已申报、期初数据保存成功后的后续处理（入参同 TaxBureauDeclareService.saveData）
 */
public interface HistoryDeclarationHandler {

    void post(Map<String, Object> paramMap, Map<String, Object> objectMap);
}
