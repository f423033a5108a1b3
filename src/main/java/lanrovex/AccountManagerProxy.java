/*
 * Intercepts calls made through an account-manager binder interface and passes them to
 * MiniAccountManager. install() fills the inherited hooks map with one handler per method name.
 * Each handler's afterInvoke hands the call's arguments, with a fixed array of parameter types, to
 * MiniAccountManager through MiniUserManagerInvoker. Calls that carry an IAccountManagerResponse
 * have it wrapped in a ResponseCallback, which relays onResult and onError back to the caller's
 * own object by reflection. ArgsAdjuster reshapes the argument arrays of some methods according to
 * the running API level. asBinder is answered with the original interface's binder, captured at
 * construction.
 */
package lanrovex;

import android.accounts.Account;
import android.accounts.IAccountManagerResponse;
import android.accounts.special.MiniAccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.UserHandle;

import com.dralerio.helper.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Every handler gets the context that reaches install through the inherited context field.
 * AsBinderHook is the only handler that needs outer state (the binder field), so it is the only
 * inner class; every other nested class is static.
 */
final class AccountManagerProxy extends HookInvocationHandler {

    /**
     * Log tag used by each handler's beforeInvoke; it is the simple class name,
     * AccountManagerProxy.
     */
    private static final String TAG = AccountManagerProxy.class.getSimpleName();

    /**
     * Response object handed to MiniAccountManager in place of the caller's own response. It holds
     * the caller's object untyped and forwards each callback to it by method name, so whatever
     * object sat at index 0 of the intercepted arguments receives onResult and onError.
     */
    private static class ResponseCallback extends IAccountManagerResponse.Stub {
        /**
         * The caller's original response object, taken from index 0 of the argument array when a
         * handler wraps it; it is not reassigned after construction.
         */
        private Object target;

        /**
         * Stores the object as given, with no type check.
         */
        public ResponseCallback(Object target) {
            this.target = target;
        }

        /**
         * Relays the result bundle to the wrapped object's onResult. Each of the three checked
         * reflective exceptions is printed and swallowed, so none of them reaches whoever invoked
         * onResult on this stub.
         */
        @Override
        public void onResult(Bundle value) {
            try {
                // target is the receiver; if it has no matching onResult, the lookup fails into
                // the NoSuchMethodException branch below.
                MiniUserManagerInvoker.invokeMethod(target, "onResult", value);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        /**
         * Relays errors the same way as onResult: the int code is boxed to an Integer and passed
         * along with the message, and reflective failures are printed and swallowed.
         */
        @Override
        public void onError(int errorCode, String errorMessage) {
            try {
                MiniUserManagerInvoker.invokeMethod(target, "onError", Integer.valueOf(errorCode), errorMessage);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * binder is assigned only after super returns. origInterface must be non-null, because
     * asBinder is called on it directly.
     */
    AccountManagerProxy(Context hostContext, IInterface origInterface) {
        super(hostContext, origInterface);
        binder = origInterface.asBinder();
    }

    /**
     * Returns true unconditionally; no setting or state is checked.
     */
    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * Binder of the original interface, returned for asBinder calls.
     */
    private final IBinder binder;

    /**
     * Non-static so that it can read the outer binder field. Every asBinder call routed to this
     * handler is answered with that binder through setFakedResult.
     */
    private class AsBinderHook extends com.dralerio.droidplugin.hook.HookedMethodHandler {
        /**
         * @param hostContext 宿主工程的Context
         */
        public AsBinderHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected final boolean beforeInvoke(Object proxy, Method method, Object[] args) {
            // The binder captured in the constructor is handed to setFakedResult, and true is returned without
            // calling super.beforeInvoke.
            setFakedResult(binder);
            return true;
        }
    }


    private static HashMap<IAccountManagerResponse, Object> callbacks = new HashMap<>();


    /**
     * Registers handlers keyed by the exact interface method name. Each key appears once, so no
     * handler replaces another in the map. Several keys end in AsUser while their handler names do
     * not; for example, addSharedAccountAsUser maps to AddSharedAccountHook.
     */
    @Override
    protected void install() {
        // Makes asBinder calls return the binder captured in the constructor.
        hooks.put("asBinder", new AsBinderHook(context));
        hooks.put("getAccountsAsUser", new GetAccountsAsUserHook(context));
        hooks.put("getAccounts", new GetAccountsHook(context));
        hooks.put("getAccountsByTypeForPackage", new GetAccountsByTypeForPackageHook(context));
        hooks.put("addAccount", new AddAccountHook(context));
        hooks.put("addAccountExplicitly", new AddAccountExplicitlyHook(context));
        hooks.put("clearPassword", new ClearPasswordHook(context));
        hooks.put("confirmCredentials", new ConfirmCredentialsHook(context));
        // confirmCredentialsAsUser is forwarded to MiniAccountManager's confirmCredentials after
        // its last argument is dropped.
        hooks.put("confirmCredentialsAsUser", new ConfirmCredentialsAsUserHook(context));
        hooks.put("editProperties", new EditPropertiesHook(context));
        hooks.put("getAuthToken", new GetAuthTokenHook(context));
        hooks.put("getAuthenticatorTypes", new GetAuthenticatorTypesHook(context));
        hooks.put("getPassword", new GetPasswordHook(context));
        hooks.put("getPreviousName", new GetPreviousNameHook(context));
        hooks.put("getUserData", new GetUserDataHook(context));
        hooks.put("hasFeatures", new HasFeaturesHook(context));
        hooks.put("invalidateAuthToken", new InvalidateAuthTokenHook(context));
        hooks.put("peekAuthToken", new PeekAuthTokenHook(context));
        hooks.put("removeAccount", new RemoveAccountHook(context));
        hooks.put("removeAccountExplicitly", new RemoveAccountExplicitlyHook(context));
        hooks.put("setAuthToken", new SetAuthTokenHook(context));
        hooks.put("setPassword", new SetPasswordHook(context));
        hooks.put("setUserData", new SetUserDataHook(context));
        hooks.put("updateCredentials", new UpdateCredentialsHook(context));
        hooks.put("updateAppPermission", new UpdateAppPermissionHook(context));
        hooks.put("getAuthTokenLabel", new GetAuthTokenLabelHook(context));
        hooks.put("accountAuthenticated", new AccountAuthenticatedHook(context));
        hooks.put("addSharedAccountAsUser", new AddSharedAccountHook(context));
        hooks.put("getSharedAccountsAsUser", new GetSharedAccountsHook(context));
        hooks.put("removeSharedAccountAsUser", new RemoveSharedAccountHook(context));
        hooks.put("renameAccount", new RenameAccountHook(context));
        hooks.put("renameSharedAccountAsUser", new RenameSharedAccountHook(context));
        hooks.put("getAccountsByFeatures", new GetAccountsByFeaturesHook(context));
    }

    /**
     * Stateless helpers that turn the intercepted argument array into the shape the forwarding
     * call expects on the running API level. fillPackageArgs always runs first and writes into the
     * caller's array; adjustArgs may then copy the values into a longer array.
     */
    private static class ArgsAdjuster {
        /**
         * Returns either the caller's array after fillPackageArgs or a new array one slot longer.
         * Worked case on API 22: getAccountsByFeatures called with (r, type, features) comes back
         * as (r, type, features, null), four values for the four types GetAccountsByFeaturesHook
         * passes. On API 23 the same call comes back as the original three-element array.
         */
        static Object[] adjustArgs(Method method, Object[] oArgs) {
            // This runs before any copy is made, so the package slot is already set in the
            // caller's own array and is carried into any longer copy built below.
            oArgs = fillPackageArgs(method, oArgs);
            Object[] args = oArgs;
            // Only API level 22 and levels up to 21 are reshaped. On 23 or above,
            // the array coming out of fillPackageArgs is returned as is.
            if (android.os.Build.VERSION.SDK_INT == 22) {
                // Names are compared case-insensitively. For these six names the array only grows:
                // every caller value keeps its index and one null slot is added at the end.
                if (method.getName().equalsIgnoreCase("getAccounts") || method.getName()
                        .equalsIgnoreCase("getAccountsForPackage") || method.getName()
                        .equalsIgnoreCase("getAccountsByTypeForPackage") || method.getName()
                        .equalsIgnoreCase("getAccountsAsUser") || method.getName()
                        .equalsIgnoreCase("hasFeatures") || method.getName().equalsIgnoreCase("getAccountsByFeatures")) {
                    // Slots of a new Object[] start as null, so the loop below copies only the
                    // caller's values; the explicit null written to the last slot restates that
                    // default.
                    args = new Object[oArgs.length + 1];
                    for (int i = 0; i < oArgs.length; i++) {
                        args[i] = oArgs[i];
                    }
                    args[args.length - 1] = null;
                } else if (method.getName().equalsIgnoreCase("getAccountsForPackage")) {
                }
            } else if (android.os.Build.VERSION.SDK_INT <= 21) {
                // Same six names and the same append-a-null reshaping as on API 22, applied to
                // every level up to 21.
                if (method.getName().equalsIgnoreCase("getAccounts") || method.getName()
                        .equalsIgnoreCase("getAccountsForPackage") || method.getName()
                        .equalsIgnoreCase("getAccountsByTypeForPackage") || method.getName()
                        .equalsIgnoreCase("getAccountsAsUser") || method.getName()
                        .equalsIgnoreCase("hasFeatures") || method.getName().equalsIgnoreCase("getAccountsByFeatures")) {
                    // Example for getAccounts called with (t): the new array has length 2 and
                    // holds (t, null).
                    args = new Object[oArgs.length + 1];
                    for (int i = 0; i < oArgs.length; i++) {
                        args[i] = oArgs[i];
                    }
                    args[args.length - 1] = null;
                } else if (method.getName().equalsIgnoreCase("removeAccountAsUser")) {
                    // removeAccountAsUser up to API 21: a false is inserted at index 2 and the old
                    // third element moves to index 3, so (r, acc, u) becomes (r, acc, false, u).
                    // The caller's array needs at least three elements, and any element after the
                    // third is not copied, leaving its new slot null.
                    args = new Object[oArgs.length + 1];
                    args[0] = oArgs[0];
                    args[1] = oArgs[1];
                    args[2] = false;
                    args[3] = oArgs[2];
                } else if (method.getName().equalsIgnoreCase("removeAccount")) {
                    // removeAccount up to API 21: the first two elements are kept and false fills
                    // the new third slot. This gives the three-element shape RemoveAccountHook
                    // looks up. The caller's array needs at least two elements; later slots stay
                    // null.
                    args = new Object[oArgs.length + 1];
                    args[0] = oArgs[0];
                    args[1] = oArgs[1];
                    args[2] = false;
                } else if (android.os.Build.VERSION.SDK_INT < 21 && method.getName().equalsIgnoreCase("getAuthenticatorTypes")) {
                    args = new Object[oArgs.length + 1];
                    // UserHandle.myUserId returns the calling process's user id as an int, which
                    // is boxed into an Integer here for the Object array.
                    args[0] = UserHandle.myUserId();
                }
            }
            // This is either oArgs itself, already edited by fillPackageArgs, or one of the new
            // arrays built above. Handlers that write into the result may therefore be writing
            // into the intercepted call's own array.
            return args;
        }

        /**
         * Returns the same reference it was given, never a copy.
         */
        private static Object[] fillPackageArgs(Method method, Object[] args) {
            // Below API 18 no package argument is touched. On 18 and above, index 1 of
            // getAccountsForPackage or index 2 of updateAppPermission is overwritten in place with
            // DockerClient.uid, so the array must be long enough to hold that index.
            if (android.os.Build.VERSION.SDK_INT >= 18) {
                if (method.getName().equalsIgnoreCase("getAccountsForPackage")) {
                    args[1] = com.dralerio.droidplugin.client.DockerClient.uid;
                } else if (method.getName().equalsIgnoreCase("updateAppPermission")) {
                    args[2] = com.dralerio.droidplugin.client.DockerClient.uid;
                }
            }
            return args;
        }
    }

    /**
     * Forwards getAccountsByFeatures after ArgsAdjuster. The forwarded call's return value is not
     * kept and no faked result is set, so super.afterInvoke receives the incoming result.
     */
    private static class GetAccountsByFeaturesHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public GetAccountsByFeaturesHook(Context hostContext) {
            super(hostContext);
        }

        /**
         * Logs the method name and returns true whatever super.beforeInvoke does. Every handler below follows
         * this same pattern in beforeInvoke.
         */
        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // The adjusted array, with index 0 replaced by a ResponseCallback around the caller's
            // response, goes both to MiniAccountManager and to super.afterInvoke. When adjustArgs returned
            // the caller's own array, the caller's index 0 is replaced as well.
            Object[] newArgs = ArgsAdjuster.adjustArgs(method, args);
            newArgs[0] = new ResponseCallback(newArgs[0]);

            // Four types in this order: response, String, String array, String. On API 22 and up
            // to 21, the caller's three values plus the appended null fill them; on other levels
            // the caller's array must already hold four values.
            Class[] params = {IAccountManagerResponse.class, String.class, String[].class, String.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "getAccountsByFeatures", params, newArgs);

            super.afterInvoke(proxy, method, newArgs, result);
        }
    }

    /**
     * Forwards renameSharedAccountAsUser with the caller's array unchanged. There is no response
     * wrapping and no ArgsAdjuster step, since none of the three types is a response. The
     * forwarded return value is not kept.
     */
    private static class RenameSharedAccountHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public RenameSharedAccountHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // Account, String and int in the caller's order. The value at index 2 arrives boxed as
            // an Integer, as every primitive does in an Object array.
            Class[] params = {Account.class, String.class, int.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "renameSharedAccountAsUser", params, args);

            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards renameAccount with the response at index 0 wrapped, so results reach the caller's
     * object through ResponseCallback. There is no ArgsAdjuster step, so the caller's array must
     * already hold three values for the three types below.
     */
    private static class RenameAccountHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public RenameAccountHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // args[0] is replaced in the caller's array itself, so super.afterInvoke also receives the
            // wrapped response rather than the original one.
            args[0] = new ResponseCallback(args[0]);

            // Response first, then Account and String, matching the array as received.
            Class[] params = {IAccountManagerResponse.class, Account.class, String.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "renameAccount", params, args);

            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards getPreviousName with the caller's single Account and makes MiniAccountManager's
     * answer the call's result.
     */
    private static class GetPreviousNameHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public GetPreviousNameHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // This log text carries an extra "method" prefix compared with most handlers; a log
            // filter that matches the exact message must allow for both forms.
            Log.i(TAG, "method   method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // One type, so the caller's array is expected to hold just the Account.
            Class[] params = {Account.class};
            Object helperResult;
            // The value returned by MiniAccountManager, not the incoming result, is what gets
            // passed to setFakedResult and to super.afterInvoke; the incoming result is ignored here.
            helperResult = MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "getPreviousName", params, args);
            setFakedResult(helperResult);

            super.afterInvoke(proxy, method, args, helperResult);
        }
    }

    /**
     * Forwards removeSharedAccountAsUser with the caller's Account and int. The forwarded return
     * value is not kept, so neither setFakedResult nor super.afterInvoke sees it.
     */
    private static class RemoveSharedAccountHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public RemoveSharedAccountHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // Two slots: the Account, then the int at index 1, boxed in the caller's array.
            Class[] params = {Account.class, int.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "removeSharedAccountAsUser", params, args);

            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards getSharedAccountsAsUser with the caller's single int. Unlike GetPreviousNameHook,
     * the forwarded call's return value is not kept: super.afterInvoke receives the incoming
     * result and setFakedResult is not called here.
     */
    private static class GetSharedAccountsHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public GetSharedAccountsHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // Just the int slot, so the caller's array must be one element long.
            Class[] params = {int.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "getSharedAccountsAsUser", params, args);

            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards addSharedAccountAsUser with the caller's array as received; the return value of the
     * forwarded call is not kept.
     */
    private static class AddSharedAccountHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public AddSharedAccountHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // Account then int, the same pair RemoveSharedAccountHook uses.
            Class[] params = {Account.class, int.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "addSharedAccountAsUser", params, args);

            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards accountAuthenticated with the caller's single Account and uses MiniAccountManager's
     * return value as the call's result.
     */
    private static class AccountAuthenticatedHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public AccountAuthenticatedHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // Only the Account slot is expected in the caller's array.
            Class[] params = {Account.class};
            Object helperResult;
            // As in GetPreviousNameHook, helperResult takes the place of the incoming result for
            // both setFakedResult and super.afterInvoke.
            helperResult = MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "accountAuthenticated", params, args);
            setFakedResult(helperResult);
            super.afterInvoke(proxy, method, args, helperResult);
        }
    }

    /**
     * Forwards getAuthTokenLabel with the response wrapped. The forwarded call's return value is
     * not kept, and super.afterInvoke receives the incoming result.
     */
    private static class GetAuthTokenLabelHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public GetAuthTokenLabelHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // Wrapping in place means super.afterInvoke sees the ResponseCallback at index 0.
            args[0] = new ResponseCallback(args[0]);

            // Response followed by two Strings. The caller's array is used as received, so it must
            // hold three values.
            Class[] params = {IAccountManagerResponse.class, String.class, String.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "getAuthTokenLabel", params, args);
            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards updateAppPermission with the caller's array as received. This hook does not go
     * through ArgsAdjuster, so index 2 reaches MiniAccountManager exactly as the caller passed it.
     */
    private static class UpdateAppPermissionHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public UpdateAppPermissionHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // Account, String, int and boolean in order; the int and the boolean arrive boxed as
            // an Integer and a Boolean.
            Class[] params = {Account.class, String.class, int.class, boolean.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "updateAppPermission", params, args);
            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards updateCredentials with the response at index 0 wrapped in place, so
     * super.afterInvoke also sees the wrapper. The return value of the forwarded call is not kept.
     */
    private static class UpdateCredentialsHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public UpdateCredentialsHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            args[0] = new ResponseCallback(args[0]);

            // Five types: response, Account, String, boolean and Bundle. The caller's array must
            // hold five values in this order.
            Class[] params = {IAccountManagerResponse.class, Account.class, String.class, boolean.class, Bundle.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "updateCredentials", params, args);

            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards setUserData with the caller's Account and two Strings untouched. No response is
     * involved, and the forwarded return value is not kept.
     */
    private static class SetUserDataHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public SetUserDataHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // Account then two Strings, passed exactly as the caller supplied them.
            Class[] params = {Account.class, String.class, String.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "setUserData", params, args);
            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards setPassword without reshaping or wrapping; super.afterInvoke receives the incoming
     * result.
     */
    private static class SetPasswordHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public SetPasswordHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // Account and String; the array is forwarded as received.
            Class[] params = {Account.class, String.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "setPassword", params, args);
            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards setAuthToken without reshaping or wrapping; the forwarded return value is not kept.
     */
    private static class SetAuthTokenHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public SetAuthTokenHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // Account then two Strings, the same shape setUserData uses.
            Class[] params = {Account.class, String.class, String.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "setAuthToken", params, args);
            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards removeAccountExplicitly with the caller's single Account and makes
     * MiniAccountManager's return value the call's result.
     */
    private static class RemoveAccountExplicitlyHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public RemoveAccountExplicitlyHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            Object helperResult;

            // A single Account slot, so the caller's array is expected to be one element long.
            Class[] params = {Account.class};

            // helperResult, not the incoming result, is what setFakedResult and super.afterInvoke receive.
            helperResult = MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "removeAccountExplicitly", params, args);
            setFakedResult(helperResult);
            super.afterInvoke(proxy, method, args, helperResult);
        }
    }

    /**
     * Forwards removeAccount with the response wrapped and uses the forwarded call's return value
     * as the result. Up to API 21, the argument array is rebuilt first so that its third slot
     * holds a boolean.
     */
    private static class RemoveAccountHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public RemoveAccountHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // Up to API 21, adjustArgs returns a new array with false in the third slot. On every
            // other level the caller's array is used as is and must already hold three values
            // matching params.
            Object[] newArgs = ArgsAdjuster.adjustArgs(method, args);
            // Up to API 21, newArgs is a fresh array: only the copy is wrapped, and the caller's
            // args[0] keeps its own response. On later levels newArgs is the caller's array, so
            // its index 0 is replaced too.
            newArgs[0] = new ResponseCallback(newArgs[0]);

            Object helperResult;

            // Response, Account, boolean; up to API 21 the boolean slot is the false inserted by
            // adjustArgs. Example: a caller's (r, acc) becomes (wrapped r, acc, false).
            Class[] params = {IAccountManagerResponse.class, Account.class, boolean.class};

            helperResult = MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "removeAccount", params, newArgs);
            setFakedResult(helperResult);
            super.afterInvoke(proxy, method, newArgs, helperResult);
        }
    }

    /**
     * Forwards peekAuthToken with the caller's Account and String and makes MiniAccountManager's
     * answer the call's result.
     */
    private static class PeekAuthTokenHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public PeekAuthTokenHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Object helperResult;

            // Account and String in the caller's order, with no reshaping.
            Class[] params = {Account.class, String.class};

            // The forwarded call's return value replaces the incoming result for setFakedResult and super.afterInvoke.
            helperResult = MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "peekAuthToken", params, args);
            setFakedResult(helperResult);
            super.afterInvoke(proxy, method, args, helperResult);
        }
    }

    /**
     * Forwards invalidateAuthToken with two Strings and keeps nothing from the forwarded call, so
     * super.afterInvoke gets the incoming result.
     */
    private static class InvalidateAuthTokenHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public InvalidateAuthTokenHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // Two String slots; no Account or response is involved.
            Class[] params = {String.class, String.class};

            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "invalidateAuthToken", params, args);
            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards hasFeatures with the response wrapped after ArgsAdjuster. The forwarded return
     * value is not kept, so super.afterInvoke receives the incoming result.
     */
    private static class HasFeaturesHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public HasFeaturesHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // Up to API 21 and on 22 a trailing null slot is appended before wrapping. Index 0 is
            // then replaced, so both MiniAccountManager and super.afterInvoke see the ResponseCallback.
            Object[] newArgs = ArgsAdjuster.adjustArgs(method, args);
            newArgs[0] = new ResponseCallback(newArgs[0]);

            // Four types: response, Account, String array and String. Worked case on API 22: (r,
            // acc, features) becomes (wrapped r, acc, features, null). On API 23 or later, the
            // caller's array must already hold four values.
            Class[] params = {IAccountManagerResponse.class, Account.class, String[].class, String.class};

            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "hasFeatures", params, newArgs);
            super.afterInvoke(proxy, method, newArgs, result);
        }
    }

    /**
     * Forwards getAuthenticatorTypes and makes its return value the call's result. Below API 21,
     * adjustArgs supplies the int user id at index 0; on other levels the caller's array is
     * forwarded after fillPackageArgs, which leaves this name alone.
     */
    private static class GetAuthenticatorTypesHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public GetAuthenticatorTypesHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Object[] newArgs = ArgsAdjuster.adjustArgs(method, args);


            Object helperResult;

            // A single int slot; below API 21 it holds the UserHandle.myUserId() value placed
            // there by adjustArgs.
            Class[] params = {int.class};

            helperResult = MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "getAuthenticatorTypes", params, newArgs);
            setFakedResult(helperResult);
            super.afterInvoke(proxy, method, newArgs, helperResult);
        }
    }

    /**
     * Forwards getAuthToken with the response wrapped in place. There is no ArgsAdjuster step, and
     * the forwarded return value is not kept.
     */
    private static class GetAuthTokenHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public GetAuthTokenHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // Replaced in the caller's array, so super.afterInvoke gets the wrapped response as well.
            args[0] = new ResponseCallback(args[0]);

            // Six types: response, Account, String, two booleans and Bundle. The caller's array
            // must hold six values in that order, with the booleans boxed.
            Class[] params =
                    {IAccountManagerResponse.class, Account.class, String.class, boolean.class, boolean.class, Bundle.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "getAuthToken", params, args);

            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards getAccounts after ArgsAdjuster and makes MiniAccountManager's return value the
     * call's result.
     */
    private static class GetAccountsHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public GetAccountsHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // On API 22 and up to 21, newArgs is the caller's array plus a trailing null, so a
            // one-element call becomes (x, null). On other levels it is the caller's array after
            // fillPackageArgs.
            Object[] newArgs = ArgsAdjuster.adjustArgs(method, args);
            Object helperResult;

            // Two String slots. On API 22 and up to 21, the appended null fills the second; on API
            // 23 or later the caller must already pass two values.
            Class[] params = {String.class, String.class};

            // helperResult replaces the incoming result for setFakedResult and super.afterInvoke.
            helperResult = MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "getAccounts", params, newArgs);
            setFakedResult(helperResult);
            super.afterInvoke(proxy, method, newArgs, helperResult);
        }
    }

    /**
     * Forwards editProperties with the response wrapped; the forwarded return value is not kept.
     */
    private static class EditPropertiesHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public EditPropertiesHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // In-place replacement; super.afterInvoke receives the wrapped response.
            args[0] = new ResponseCallback(args[0]);
            // Response, String and boolean, in the caller's order.
            Class[] params = {IAccountManagerResponse.class, String.class, boolean.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "editProperties", params, args);
            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards a confirmCredentialsAsUser call to MiniAccountManager's confirmCredentials, which
     * takes one value fewer, so the caller's last value is left out of the forwarded array.
     */
    private static class ConfirmCredentialsAsUserHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public ConfirmCredentialsAsUserHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // Copies all but the last value, so five caller values become the first four. The
            // caller's array needs at least two values; otherwise newArgs[0] below has no slot to
            // write to.
            Object[] newArgs = new Object[args.length - 1];
            for (int i = 0; i < newArgs.length; i++) {
                newArgs[i] = args[i];
            }
            // Only the copy gets the ResponseCallback. args[0] keeps the caller's response, and
            // args, not newArgs, is what goes to super.afterInvoke.
            newArgs[0] = new ResponseCallback(newArgs[0]);

            // The same four types ConfirmCredentialsHook uses.
            Class[] params = {IAccountManagerResponse.class, Account.class, Bundle.class, boolean.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "confirmCredentials", params, newArgs);
            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards confirmCredentials with the response wrapped in the caller's array; the forwarded
     * return value is not kept.
     */
    private static class ConfirmCredentialsHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public ConfirmCredentialsHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // Replaced in the caller's array, so super.afterInvoke sees the wrapper.
            args[0] = new ResponseCallback(args[0]);
            // Response, Account, Bundle and boolean; the caller's array is used without reshaping.
            Class[] params = {IAccountManagerResponse.class, Account.class, Bundle.class, boolean.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "confirmCredentials", params, args);
            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards clearPassword with the caller's single Account; nothing from the forwarded call is
     * kept.
     */
    private static class ClearPasswordHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public ClearPasswordHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());

            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // A single Account slot, with no response and no reshaping.
            Class[] params = {Account.class};
            MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "clearPassword", params, args);
            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Forwards addAccountExplicitly with Account, String and Bundle and makes the forwarded return
     * value the call's result.
     */
    private static class AddAccountExplicitlyHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public AddAccountExplicitlyHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            Object helperResult;

            // Three slots, the same types AddAccountHook uses for its three-value case.
            Class[] params = {Account.class, String.class, Bundle.class};
            // helperResult is passed to setFakedResult and super.afterInvoke in place of the incoming result.
            helperResult = MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "addAccountExplicitly", params, args);
            setFakedResult(helperResult);
            super.afterInvoke(proxy, method, args, helperResult);
        }
    }

    /**
     * Forwards addAccount only when the package manager holder reports account mode 1. The
     * argument count then selects which of two addAccount type lists is used for the forwarded
     * call.
     */
    private static class AddAccountHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public AddAccountHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // The call is forwarded only when getSpaceAccountMode() returns 1. Otherwise setFakedResult gets null and
            // super.afterInvoke receives the original result unchanged.
            if (com.dralerio.droidplugin.pm.PackageManagerHolder.getInstance().getSpaceAccountMode() == 1) {
                Object helperResult;
                Class[] params;
                // Three values take the Account, String, Bundle form with no wrapping; any other
                // count is treated as the six-value response form. Example: a six-value call (r,
                // s1, s2, arr, b, bundle) gets r wrapped and is paired with the six types below.
                if (args.length == 3) {
                    params = new Class[]{Account.class, String.class, Bundle.class};
                } else {
                    // Wrapped in the caller's array, so super.afterInvoke receives the wrapper as
                    // well.
                    args[0] = new ResponseCallback(args[0]);

                    params =
                            new Class[]{IAccountManagerResponse.class, String.class, String.class, String[].class, boolean.class,
                                    Bundle.class};
                }
                // helperResult takes the place of the incoming result for setFakedResult and super.afterInvoke in this
                // branch.
                helperResult = MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "addAccount", params, args);
                setFakedResult(helperResult);
                super.afterInvoke(proxy, method, args, helperResult);
            } else {
                // The (Object) cast fixes the null's static type, so the Object overload of
                // setFakedResult is chosen if more than one exists.
                setFakedResult((Object) null);
                super.afterInvoke(proxy, method, args, result);
            }


        }
    }

    /**
     * Forwards getUserData with the caller's Account and String and uses the forwarded return
     * value as the result.
     */
    private static class GetUserDataHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public GetUserDataHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            Object helperResult;
            // Account then String; the array is used as received.
            Class[] params = {Account.class, String.class};

            // The forwarded call's return value is what setFakedResult and super.afterInvoke receive.
            helperResult = MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "getUserData", params, args);
            setFakedResult(helperResult);
            super.afterInvoke(proxy, method, args, helperResult);
        }
    }

    /**
     * Forwards getPassword with the caller's single Account. The forwarded return value goes to
     * setFakedResult and then to super.afterInvoke in place of the incoming result.
     */
    private static class GetPasswordHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public GetPasswordHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Object helperResult;

            // One Account slot, so the caller's array is expected to hold just that value.
            Class[] params = {Account.class};
            helperResult = MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "getPassword", params, args);
            setFakedResult(helperResult);
            super.afterInvoke(proxy, method, args, helperResult);
        }
    }

    /**
     * Forwards getAccountsByTypeForPackage after ArgsAdjuster and makes the forwarded return value
     * the call's result.
     */
    private static class GetAccountsByTypeForPackageHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public GetAccountsByTypeForPackageHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // Carries the same doubled "method" prefix as GetPreviousNameHook's log line.
            Log.i(TAG, "method   method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // On API 22 and up to 21, adjustArgs appends a trailing null slot. On other levels the
            // caller's array is passed as is, so its length must match the three String types.
            Object[] newArgs = ArgsAdjuster.adjustArgs(method, args);
            // Three String slots. Worked case on API 22: a caller's (a, b) becomes (a, b, null),
            // which fills all three.
            Class[] params = {String.class, String.class, String.class};

            Object helperResult;

            // The return value of the forwarded call replaces the incoming result for setFakedResult and
            // super.afterInvoke.
            helperResult =
                    MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "getAccountsByTypeForPackage", params, newArgs);
            setFakedResult(helperResult);
            super.afterInvoke(proxy, method, newArgs, helperResult);
        }
    }

    /**
     * Forwards getAccountsAsUser after ArgsAdjuster and makes the forwarded return value the
     * call's result.
     */
    private static class GetAccountsAsUserHook extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {

        public GetAccountsAsUserHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "method.name:" + method.getName());


            super.beforeInvoke(proxy, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object proxy, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

            // Same reshaping as getAccountsByTypeForPackage: a trailing null slot on API 22 and
            // up to 21, the caller's array elsewhere. The int.class entry at index 1 must receive
            // an int value.
            Object[] newArgs = ArgsAdjuster.adjustArgs(method, args);
            // String, int, String. On API 22 and up to 21, a caller's (s, u) becomes (s, u, null),
            // so the last String is null; index 1 must hold a boxed Integer.
            Class[] params = {String.class, int.class, String.class};

            Object helperResult;

            // helperResult, not the incoming result, is handed to setFakedResult and super.afterInvoke.
            helperResult = MiniUserManagerInvoker.invokeMethodWithTypes(MiniAccountManager.getInstance(), "getAccountsAsUser", params, newArgs);
            setFakedResult(helperResult);
            super.afterInvoke(proxy, method, newArgs, helperResult);
        }
    }


}
