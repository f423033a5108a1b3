/*
 * Rewrites the calling-package argument of registerClientAsUser to the host's own package name
 * before the call is passed on, and enables this hook on every platform level.
 */
package lanrovex;

import android.content.Context;
import android.os.IInterface;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 客户端协调服务相关方法的Hook点
 */
final class ClientRegistrationHook extends HookInvocationHandler {
    ClientRegistrationHook(Context hostContext, IInterface origInterface) {
        super(hostContext, origInterface);
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected void install() {
        hooks.put("registerClientAsUser", new RegisterClientHook(context));
    }

    private class RegisterClientHook extends com.dralerio.droidplugin.hook.HookedMethodHandler {

        RegisterClientHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // Only the second argument is touched, and only when it is a String that differs from
            // the host package; null, non-String or short argument arrays pass through unchanged.
            if(args != null && args.length > 1 && args[1] instanceof String
                    && !TextUtils.equals((String) args[1], context.getPackageName())) {
                args[1] = context.getPackageName();
            }
            return super.beforeInvoke(proxy, method, args);
        }
    }
}
