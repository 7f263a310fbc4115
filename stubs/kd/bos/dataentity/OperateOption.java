/*
 * Stand-in for the host platform's OperateOption: the variables an operation is called with.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    /**
     * Answers whether the variable is there, and puts its value in the holder when it is.
     */
    @SuppressWarnings("unchecked")
    public <T> boolean tryGetVariableValue(String name, RefObject<T> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        value.setValue((T) variables.get(name));
        return true;
    }
}
