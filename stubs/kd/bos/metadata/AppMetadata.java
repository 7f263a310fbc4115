/*
 * Stand-in for the host platform's metadata service: reads the app's registry (plugins.properties
 * on the class path), which names the plug-ins of each operation and conversion, and the table of a
 * form that keeps its records in another entity's table.
 */
package kd.bos.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AppMetadata {

    private static final Properties REGISTRY = new Properties();

    static {
        try (InputStream in = AppMetadata.class.getResourceAsStream("/plugins.properties")) {
            if (in != null) {
                REGISTRY.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The plug-in classes registered on the operation of the entity, in their order.
     */
    public static List<String> getOperationPlugins(String entityNumber, String operationKey) {
        return split(REGISTRY.getProperty(entityNumber + "." + operationKey));
    }

    public static List<String> getConvertPlugins(String sourceEntity, String targetEntity) {
        return split(REGISTRY.getProperty("convert." + sourceEntity + "." + targetEntity));
    }

    public static String getTableEntity(String entityNumber) {
        return REGISTRY.getProperty(entityNumber + ".table", entityNumber);
    }

    /**
     * Creates an instance of each named class.
     */
    public static <T> List<T> newInstances(List<String> classNames, Class<T> type) {
        List<T> instances = new ArrayList<>(classNames.size());
        for (String className : classNames) {
            try {
                instances.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        return instances;
    }

    private static List<String> split(String value) {
        List<String> names = new ArrayList<>();
        if (value != null) {
            for (String name : value.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }
}
