/*
 * Stand-in for the host platform's database: tables by entity name, records by id, in memory.
 * Reads hand out copies; a save merges the given properties into the stored record of that id
 * (entries replaced whole) or inserts the bill with a new id when its id is 0 or missing.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.AppMetadata;
import kd.bos.orm.query.QFilter;

public class Database {

    private static final Database INSTANCE = new Database();

    private Map<String, TreeMap<Long, DynamicObject>> tables = new HashMap<>();

    public static Database get() {
        return INSTANCE;
    }

    private TreeMap<Long, DynamicObject> table(String entityNumber) {
        return tables.getOrDefault(AppMetadata.getTableEntity(entityNumber), new TreeMap<>());
    }

    public void clear() {
        tables.clear();
    }

    public Map<String, TreeMap<Long, DynamicObject>> getTables() {
        return Collections.unmodifiableMap(tables);
    }

    /**
     * The stored records themselves, for reading only.
     */
    public Collection<DynamicObject> records(String entityNumber) {
        return Collections.unmodifiableCollection(table(entityNumber).values());
    }

    public List<DynamicObject> query(String entityNumber, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        MainEntityType type = new MainEntityType(entityNumber);
        for (DynamicObject record : table(entityNumber).values()) {
            if (QFilter.matchAll(filters, record)) {
                result.add(record.copyAs(type));
            }
        }
        return result;
    }

    public DynamicObject load(String entityNumber, Object pk) {
        DynamicObject record = pk == null ? null : table(entityNumber).get(Long.valueOf(pk.toString()));
        return record == null ? null : record.copyAs(new MainEntityType(entityNumber));
    }

    public void save(DynamicObject dataEntity) {
        TreeMap<Long, DynamicObject> table = tables.computeIfAbsent(
            AppMetadata.getTableEntity(dataEntity.getDataEntityType().getName()), k -> new TreeMap<>());
        long id = dataEntity.getLong("id");
        if (id == 0L) {
            // A new bill's id is one more than the largest id in its table, or 1 in an empty
            // table, whereas the host platform draws ids from its own id generator.
            id = table.isEmpty() ? 1L : table.lastKey() + 1L;
            dataEntity.set("id", id);
        }
        DynamicObject stored = table.get(id);
        if (stored == null) {
            table.put(id, dataEntity.copy());
            return;
        }
        DynamicObject merged = dataEntity.copy();
        for (Map.Entry<String, Object> entry : merged.getValues().entrySet()) {
            stored.set(entry.getKey(), entry.getValue());
        }
    }

    public void delete(String entityNumber, Object pk) {
        if (pk != null) {
            table(entityNumber).remove(Long.valueOf(pk.toString()));
        }
    }

    public int delete(String entityNumber, QFilter[] filters) {
        int before = table(entityNumber).size();
        table(entityNumber).values().removeIf(record -> QFilter.matchAll(filters, record));
        return before - table(entityNumber).size();
    }

    public Map<String, TreeMap<Long, DynamicObject>> snapshot() {
        Map<String, TreeMap<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((name, table) -> {
            TreeMap<Long, DynamicObject> tableCopy = new TreeMap<>();
            table.forEach((id, record) -> tableCopy.put(id, record.copy()));
            copy.put(name, tableCopy);
        });
        return copy;
    }

    public void restore(Map<String, TreeMap<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }
}
