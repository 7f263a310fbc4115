/*
 * Stand-in for the host platform's entity metadata: the entity's name, and as its fields the
 * properties that its stored records hold.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Database;

public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getAllFields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (DynamicObject record : Database.get().records(name)) {
            fields.putAll(record.getValues());
        }
        return fields;
    }
}
