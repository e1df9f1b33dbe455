/*
 * Wraps a picker in a dynamic proxy so that every call, not only the picking ones, first goes
 * through an InvokeListener. A call that must wait returns null instead of running.
 */
package photo.picker.lib.permission;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import photo.picker.lib.model.InvokeRequest;

/**
 * 给选图器套上代理：每次调用先交给 InvokeListener 检查权限，需要等待授权时不调用。
 */
public class PickerInvocationHandler implements InvocationHandler {
    private final InvokeListener listener;
    private Object delegate;

    private PickerInvocationHandler(InvokeListener listener) {
        this.listener = listener;
    }

    public static PickerInvocationHandler of(InvokeListener listener) {
        return new PickerInvocationHandler(listener);
    }

    public Object bind(Object delegate) {
        this.delegate = delegate;
        // bind must come before any call. The proxy implements only the interfaces that the
        // delegate's own class declares.
        return Proxy.newProxyInstance(delegate.getClass().getClassLoader(), delegate.getClass().getInterfaces(), this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        InvokeRequest request = new InvokeRequest(delegate, method, args);
        // The listener may keep this request and run it after permission is granted.
        if (PermissionManager.PermissionResult.WAIT.equals(listener.invoke(request))) {
            return null;
        }
        return request.invoke();
    }
}
