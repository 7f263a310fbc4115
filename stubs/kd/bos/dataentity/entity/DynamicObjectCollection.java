/*
 * Stand-in for the host platform's entry collection: the rows of one entry of a DynamicObject.
 * addNew() adds a row with its parent set; rows carry seq from 1 in order.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String entryName;

    private DynamicObject parent;

    public DynamicObjectCollection(String entryName, DynamicObject parent) {
        this.entryName = entryName;
        this.parent = parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
        for (DynamicObject row : this) {
            row.setParent(parent);
        }
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entryName);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }

    DynamicObjectCollection copy(DynamicObject newParent) {
        DynamicObjectCollection copy = new DynamicObjectCollection(entryName, newParent);
        for (DynamicObject row : this) {
            copy.add(row.copy());
        }
        return copy;
    }
}
