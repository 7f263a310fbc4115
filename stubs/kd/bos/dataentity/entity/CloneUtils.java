/*
 * Stand-in for the host platform's CloneUtils: deep copies a DynamicObject, clearing the ids of
 * the copy and of its entry rows when asked to.
 */
package kd.bos.dataentity.entity;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject dataEntity) {
        DynamicObject copy = dataEntity.copy();
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject dataEntity) {
        dataEntity.getValues().remove("id");
        for (Object value : dataEntity.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(CloneUtils::clearIds);
            }
        }
    }
}
