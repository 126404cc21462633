/*
 * Detects changes to a declaration's declarestatus and paystatus by comparing two snapshots.
 * copyData is called once before a change and once after it. convertDataAndSendEvent then compares
 * the two snapshots field by field and logs each difference.
 */
package kd.taxc.tsate.business.event;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 申报主表状态变更事件
 */
public class DeclareMainStatusChangedEventBusiness {

    private static final Log LOGGER = LogFactory.getLog(DeclareMainStatusChangedEventBusiness.class);
    private static final String DECLARE_MAIN = "tctb_declare_main";
    private static final String[] STATUS_FIELDS = {"declarestatus", "paystatus"};

    /**
     * A detached snapshot of the declaration's id and statuses, null for null.
     */
    public static DynamicObject copyData(DynamicObject declare) {
        if (declare == null) {
            return null;
        }
        // The snapshot is a new object holding copied strings, so later edits to declare do not
        // alter it.
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(DECLARE_MAIN);
        copy.set("id", declare.getLong("id"));
        for (String field : STATUS_FIELDS) {
            copy.set(field, declare.getString(field));
        }
        return copy;
    }

    /**
     * Announces (logs) each status that differs between the snapshots; no listener is known.
     */
    public static void convertDataAndSendEvent(DynamicObject oldData, DynamicObject newData) {
        // When either snapshot is missing, nothing is compared or logged.
        if (oldData == null || newData == null) {
            return;
        }
        for (String field : STATUS_FIELDS) {
            // Two nulls count as equal, so a field that is null in both snapshots is not logged.
            if (!StringUtils.equals(oldData.getString(field), newData.getString(field))) {
                LOGGER.info("申报表状态变更 id={} {}: {} -> {}", newData.getLong("id"), field,
                        oldData.getString(field), newData.getString(field));
            }
        }
    }
}
