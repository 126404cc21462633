package kd.taxc.tsate.business;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务类型
 */
public class TsateTaskTypeBusiness {

    private static final String ENTITY = "tsate_tasktype";
    private static final String DEFAULT_FIELDS = "id,number,name";

    /**
     * Task-type rows with this number; fields is the select list, null for id, number and name.
     */
    public static DynamicObjectCollection getByTakeNumber(String number, String fields) {
        return QueryServiceHelper.query(ENTITY, fields == null ? DEFAULT_FIELDS : fields,
                new QFilter[]{new QFilter("number", "=", number)});
    }
}
