package kd.taxc.tsate.business.historydeclaration;

import java.util.Collections;
import java.util.List;

/**
 * 已申报、期初数据保存后的处理类
 */
public class HistoryDeclarationHandlerFactory {

    /**
     * The handlers of the declare type; no declare type has one in this module, so the list is empty.
     */
    public static List<HistoryDeclarationHandler> get(String declareType) {
        return Collections.emptyList();
    }
}
