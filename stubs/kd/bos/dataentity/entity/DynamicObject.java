/*
 * Stand-in for the host platform's DynamicObject: a property bag with an entity name and a parent.
 * A reference is a nested DynamicObject and an entry is a DynamicObjectCollection of rows.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private final MainEntityType dataEntityType;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private Object parent;

    public DynamicObject(String entityName) {
        this(new MainEntityType(entityName));
    }

    public DynamicObject(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /**
     * The properties set on this object, by name, in the order they were first set.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
        // a reference set anew replaces an id set under its _id name
        values.remove(name + "_id");
    }

    /**
     * Reads a property. A dotted name follows the references (createorg.number), and x_id gives the
     * id of reference x unless x_id was set itself.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            return ref instanceof Number ? ref : null;
        }
        return null;
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value instanceof String && !((String) value).isEmpty() ? Long.parseLong((String) value) : 0L;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : BigDecimal.ZERO;
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /**
     * The entry of that name; an empty one is created on first use.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            value = new DynamicObjectCollection(name, this);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /**
     * A deep copy: references and entry rows are copied too.
     */
    public DynamicObject copy() {
        return copyAs(dataEntityType);
    }

    /**
     * A deep copy under another entity, as a record read through another form.
     */
    public DynamicObject copyAs(MainEntityType type) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            copy.values.put(entry.getKey(), copyValue(entry.getValue(), copy));
        }
        return copy;
    }

    static Object copyValue(Object value, DynamicObject newParent) {
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).copy(newParent);
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    @Override
    public String toString() {
        return dataEntityType.getName() + values;
    }
}
