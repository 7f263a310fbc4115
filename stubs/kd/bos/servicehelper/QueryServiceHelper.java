/*
 * Stand-in for the host platform's QueryServiceHelper: flat rows holding just the selected fields,
 * under the names given; a reference read as a plain field gives its id.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Database;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entityNumber, null);
        for (DynamicObject record : Database.get().query(entityNumber, filters)) {
            DynamicObject row = new DynamicObject(entityNumber);
            for (String field : selectFields.split(",")) {
                row.set(field.trim(), flatValue(record.get(field.trim())));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityNumber, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * A field value as a flat row holds it: a reference gives its id.
     */
    public static Object flatValue(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
