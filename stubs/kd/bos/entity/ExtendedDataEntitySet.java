/*
 * Stand-in for the host platform's ExtendedDataEntitySet: the bills of a conversion and their entry
 * rows, by entity or entry name.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> extDataEntityMap = new HashMap<>();

    public void add(String entityKey, ExtendedDataEntity entity) {
        extDataEntityMap.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return extDataEntityMap.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }

    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return extDataEntityMap;
    }
}
