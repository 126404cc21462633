// Stand-in for the host platform's entry collection: a list of data objects of one entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import host.Store;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String entity;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(String entity) {
        this.entity = entity;
    }

    /** Appends a new, empty row of this entry and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = Store.newObject(entity);
        add(row);
        return row;
    }
}
