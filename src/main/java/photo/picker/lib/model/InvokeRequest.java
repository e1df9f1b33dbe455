/*
 * Holds a proxied call's target, method and arguments so that PermissionManager can run it later.
 */
package photo.picker.lib.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 一次对选图器的调用，等权限时留下，授权后再调用。
 */
public class InvokeRequest {
    private final Object target;
    private final Method method;
    private final Object[] args;

    public InvokeRequest(Object target, Method method, Object[] args) {
        this.target = target;
        this.method = method;
        this.args = args;
    }

    public Method getMethod() {
        return method;
    }

    public Object invoke() throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so callers see the exception the method itself
            // threw.
            throw e.getCause();
        }
    }
}
