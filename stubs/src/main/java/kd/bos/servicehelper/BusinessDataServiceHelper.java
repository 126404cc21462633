// Stand-in for the host platform's business-data loader, reading copies from the in-memory entity store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import host.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Store.load(entity, fields, filters, orderBy);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = Store.load(entity, fields, filters, null);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.loadById(entity, pk);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }
}
