/*
 * Stand-in for the host platform's parameter service: the app parameters of each app, set by the
 * caller (the example from its scenario, a test).
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {

    private static final Map<String, Map<String, Object>> APP_PARAMETERS = new HashMap<>();

    public static Map<String, Object> loadAppParameterFromCache(String appId) {
        return APP_PARAMETERS.computeIfAbsent(appId, k -> new HashMap<>());
    }

    public static void setAppParameter(String appId, String name, Object value) {
        loadAppParameterFromCache(appId).put(name, value);
    }
}
