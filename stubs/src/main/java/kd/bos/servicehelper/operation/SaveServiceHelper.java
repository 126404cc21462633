// Stand-in for the host platform's save helper, writing into the in-memory entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

import host.Store;

public class SaveServiceHelper {

    /** Gives rows and entry rows without an id a new one; returns the saved objects. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Store.save(o);
        }
        return objects;
    }

    /** Writes the object's (loaded) properties over the stored row. */
    public static void update(DynamicObject object) {
        Store.save(object);
    }
}
