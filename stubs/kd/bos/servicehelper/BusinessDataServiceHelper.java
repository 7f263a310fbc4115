/*
 * Stand-in for the host platform's BusinessDataServiceHelper: whole records from the in-memory
 * database (the field lists are not needed, so they are ignored).
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Database;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(entityNumber);
    }

    /**
     * The selected properties are ignored and whole records come back, whereas the host platform
     * loads only the listed ones.
     */
    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        List<DynamicObject> records = Database.get().query(entityNumber, filters);
        return records.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return Database.get().load(entityNumber, pk);
    }

    /**
     * This reads the database on each call and no cache is involved.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber) {
        return Database.get().load(entityNumber, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber, String selectProperties) {
        return Database.get().load(entityNumber, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject record : Database.get().query(entityNumber, filters)) {
            map.put(record.getLong("id"), record);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, String selectProperties,
        QFilter[] filters) {
        return loadFromCache(entityNumber, filters);
    }
}
