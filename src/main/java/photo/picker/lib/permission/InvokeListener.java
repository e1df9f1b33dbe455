/*
 * Asked by PickerInvocationHandler before every proxied call; WAIT holds the call back.
 */
package photo.picker.lib.permission;

import photo.picker.lib.model.InvokeRequest;

/**
 * 选图器的每次调用先问它：WAIT 时调用暂缓，等授权后再调用。
 */
public interface InvokeListener {
    PermissionManager.PermissionResult invoke(InvokeRequest request);
}
