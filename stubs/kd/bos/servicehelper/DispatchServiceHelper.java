/*
 * Stand-in for the host platform's micro-service dispatch: calls the method of the named service
 * on its replacement, the class kd.{cloud}.{app}.mservice.{service without its leading I}Impl.
 */
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... paras) {
        String className = "kd." + cloudId + "." + appId + ".mservice." + serviceName.substring(1) + "Impl";
        try {
            Class<?> serviceClass = Class.forName(className);
            for (Method method : serviceClass.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                    return method.invoke(serviceClass.getDeclaredConstructor().newInstance(), paras);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + serviceName + "." + methodName, e);
        }
        throw new IllegalStateException("no method " + serviceName + "." + methodName);
    }
}
