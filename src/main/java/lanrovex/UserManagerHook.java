/*
 * Mirrors calls made on a user-manager binder interface onto MiniUserManager, one handler per
 * interface method name. install() fills the inherited hooks map with these handlers. Every
 * MiniManagerMethodHandler subclass here logs the method name and returns true in beforeInvoke.
 * After super.afterInvoke, each one calls the same-named method on MiniUserManager.getInstance()
 * through MiniUserManagerInvoker with the caller's arguments. Query handlers and a few mutators
 * pass that return value to setFakedResult; the other setters drop it. Restriction setters first
 * run their arguments through RestrictionArgsFixer, getUserIcon decodes a file descriptor on API
 * 22 and below, and asBinder is answered with the binder captured from the origin at construction.
 */
package lanrovex;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.special.MiniUserManager;

import com.dralerio.helper.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 关于这个类hook的问题，可以查看源代码 <br/>
 * /frameworks/base/core/java/android/os/UserManager.java
 */
final class UserManagerHook extends HookInvocationHandler {
    /**
     * Shared log tag. It is static so the static nested handlers can use it, and it yields entries
     * such as "UserManagerHook" with the message "method:getUsers".
     */
    private static final String TAG8 = UserManagerHook.class.getSimpleName();

    /**
     * Binder of the origin interface, fixed once at construction and never reassigned. Only
     * AsBinderHandler reads it.
     */
    private final IBinder binder;

    /**
     * origin must be non-null: asBinder is called on it during construction, so a null origin
     * makes construction fail instead of failing at the first hooked call.
     */
    UserManagerHook(Context hostContext, IInterface origin) {
        super(hostContext, origin);
        // Taken once here, so every later asBinder hook hands back this same object instead of
        // asking the receiver at call time.
        binder = origin.asBinder();
    }

    /**
     * Enabled unconditionally: no API level, setting or host state is consulted.
     */
    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * Keys are interface method names, and every key in this list is distinct, so no entry
     * overwrites another. A method whose name is not listed gets no handler from this class. Every
     * handler is built with the same host context.
     */
    @Override
    protected void install() {
        // asBinder is the only entry whose handler extends HookedMethodHandler instead of
        // MiniManagerMethodHandler. It is also the only one that sets its answer in beforeInvoke
        // rather than afterInvoke.
        hooks.put("asBinder", new AsBinderHandler(context));
        // createUser and getApplicationRestrictions are the two handlers that give
        // MiniUserManagerInvoker an explicit parameter-type array.
        hooks.put("createUser", new CreateUserHandler(context));
        hooks.put("getApplicationRestrictions", new GetApplicationRestrictionsHandler(context));
        hooks.put("getUserInfo", new GetUserInfoHandler(context));
        hooks.put("getUserRestrictions", new GetUserRestrictionsHandler(context));
        hooks.put("hasUserRestriction", new HasUserRestrictionHandler(context));
        // setUserRestrictions and setSystemControlledUserRestriction are the two handlers that
        // pass their args through RestrictionArgsFixer before forwarding.
        hooks.put("setUserRestrictions", new SetUserRestrictionsHandler(context));
        hooks.put("getProfileParent", new GetProfileParentHandler(context));
        hooks.put("getCredentialOwnerProfile", new GetCredentialOwnerProfileHandler(context));
        hooks.put("createProfileForUser", new CreateProfileForUserHandler(context));
        hooks.put("setUserEnabled", new SetUserEnabledHandler(context));
        hooks.put("removeUser", new RemoveUserHandler(context));
        hooks.put("setUserName", new SetUserNameHandler(context));
        hooks.put("setUserIcon", new SetUserIconHandler(context));
        // getUserIcon is the only handler that converts the forwarded result, and the conversion
        // depends on the API level.
        hooks.put("getUserIcon", new GetUserIconHandler(context));
        hooks.put("getUsers", new GetUsersHandler(context));
        hooks.put("getProfiles", new GetProfilesHandler(context));
        hooks.put("canAddMoreManagedProfiles", new CanAddMoreManagedProfilesHandler(context));
        hooks.put("getUserCreationTime", new GetUserCreationTimeHandler(context));
        hooks.put("isRestricted", new IsRestrictedHandler(context));
        hooks.put("getUserSerialNumber", new GetUserSerialNumberHandler(context));
        hooks.put("getUserHandle", new GetUserHandleHandler(context));
        hooks.put("setSystemControlledUserRestriction", new SetSystemControlledUserRestrictionHandler(context));
        hooks.put("setApplicationRestrictions", new SetApplicationRestrictionsHandler(context));
        hooks.put("getApplicationRestrictionsForUser", new GetApplicationRestrictionsForUserHandler(context));
        hooks.put("removeRestrictions", new RemoveRestrictionsHandler(context));
        hooks.put("setDefaultGuestRestrictions", new SetDefaultGuestRestrictionsHandler(context));
        hooks.put("getDefaultGuestRestrictions", new GetDefaultGuestRestrictionsHandler(context));
        hooks.put("markGuestForDeletion", new MarkGuestForDeletionHandler(context));
        hooks.put("setRestrictionsChallenge", new SetRestrictionsChallengeHandler(context));
        hooks.put("checkRestrictionsChallenge", new CheckRestrictionsChallengeHandler(context));
        hooks.put("hasRestrictionsChallenge", new HasRestrictionsChallengeHandler(context));
        hooks.put("setGuestEnabled", new SetGuestEnabledHandler(context));
        hooks.put("isGuestEnabled", new IsGuestEnabledHandler(context));
        hooks.put("wipeUser", new WipeUserHandler(context));
    }

    /**
     * Stateless holder of static methods, called by the restriction setter handlers so the
     * argument patch lives in one place.
     */
    public static class RestrictionArgsFixer {
        /**
         * Delegates straight to fixRestrictionArgs. Callers reassign their args to the returned
         * array, which is the same instance that was passed in.
         */
        public static Object[] fixArgs(Method method, Object[] args) {
            return fixRestrictionArgs(method, args);
        }

        /**
         * On API 22 and below, replaces the third argument of the restriction setters
         * with the value supplied by the docker client.
         */
        private static Object[] fixRestrictionArgs(Method method, Object[] args) {
            // LOLLIPOP_MR1 is API 22, so API 23 and later skip the patch entirely. Example: on API
            // 21 a setSystemControlledUserRestriction call has args[2] swapped, while on API 23
            // the same call passes through unchanged.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Only these two names match, compared ignoring case. Any other name leaves args
                // unchanged even on API 22 and below; for instance "setUserRestrictions", with its
                // trailing s, is equal to neither.
                if (method.getName().equalsIgnoreCase("setUserRestriction") || method.getName().equalsIgnoreCase("setSystemControlledUserRestriction")) {
                    // Writes into the caller's array in place, so the array the hook received also
                    // changes. args must hold at least three elements; a shorter or null array
                    // throws here and the call never reaches MiniUserManager.
                    args[2] = com.dralerio.droidplugin.client.DockerClient.uid;
                }
            }
            // Returns the very array it was given, patched or not.
            return args;
        }
    }

    /**
     * Mirrors wipeUser onto MiniUserManager once the superclass after-invoke step has finished. It
     * uses the same beforeInvoke and afterInvoke shape as the setter handlers below.
     */
    private static class WipeUserHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public WipeUserHandler(Context hostContext) {
            super(hostContext);
        }

        /**
         * Logs the method name and calls super.beforeInvoke. Its return value is ignored, and this always
         * returns true.
         */
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // Logging comes before super.beforeInvoke, so the entry still appears if the
            // superclass call throws.
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        /**
         * The MiniUserManager call runs only after super.afterInvoke returns normally. If super.afterInvoke throws,
         * nothing is forwarded.
         */
        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // The invoke result is dropped, and setFakedResult(Object) is not called here, unlike the query
            // handlers.
            MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "wipeUser", args);
        }
    }

    /**
     * Query handler: the MiniUserManager answer replaces the result parameter and is passed to
     * setFakedResult(Object).
     */
    private static class IsGuestEnabledHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public IsGuestEnabledHandler(Context hostContext) {
            super(hostContext);
        }

        /**
         * Checked exceptions from super.beforeInvoke propagate as declared; nothing is caught in
         * this or any other handler here.
         */
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // super.afterInvoke runs first. If it throws, MiniUserManager is not queried and
            // setFakedResult is not reached.
            super.afterInvoke(receiver, method, args, result);
            // Reassigning result changes only this local copy. The value reaches anything else
            // only through the setFakedResult(result) call below.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "isGuestEnabled", args);
            // There is no null check, so a null answer from MiniUserManager is passed on as is.
            setFakedResult(result);
        }
    }

    /**
     * Mutator handler: the args array is forwarded exactly as received, with no patching or
     * validation, so MiniUserManager gets the caller's own values.
     */
    private static class SetGuestEnabledHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public SetGuestEnabledHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // The return value of this invoke is discarded, and the result parameter is only
            // handed to super.afterInvoke.
            MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "setGuestEnabled", args);
        }
    }

    /**
     * Query handler for hasRestrictionsChallenge; the MiniUserManager answer goes to setFakedResult(Object).
     */
    private static class HasRestrictionsChallengeHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public HasRestrictionsChallengeHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        /**
         * Whatever the origin produced in result is overwritten before use, so only the
         * MiniUserManager answer can reach setFakedResult.
         */
        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // Reflective failures such as NoSuchMethodException or InvocationTargetException are
            // not caught here and surface to the caller of afterInvoke.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "hasRestrictionsChallenge", args);
            setFakedResult(result);
        }
    }

    /**
     * Query handler for checkRestrictionsChallenge; the MiniUserManager answer goes to setFakedResult(Object).
     */
    private static class CheckRestrictionsChallengeHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public CheckRestrictionsChallengeHandler(Context hostContext) {
            super(hostContext);
        }

        /**
         * The log line reads "method:checkRestrictionsChallenge", built from method.getName() of
         * the intercepted call.
         */
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // No argument is inspected or altered before forwarding; the caller's array goes to
            // MiniUserManager unchanged.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "checkRestrictionsChallenge", args);
            setFakedResult(result);
        }
    }

    /**
     * Forwards setRestrictionsChallenge and, unlike the other setters here, passes its return
     * value on to setFakedResult(Object).
     */
    private static class SetRestrictionsChallengeHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public SetRestrictionsChallengeHandler(Context hostContext) {
            super(hostContext);
        }

        /**
         * beforeInvoke does no forwarding; the MiniUserManager call happens only in afterInvoke.
         */
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // args skip RestrictionArgsFixer here. That patch applies only in the two restriction
            // setter handlers that call it.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "setRestrictionsChallenge", args);
            setFakedResult(result);
        }
    }

    /**
     * Forwards markGuestForDeletion and passes its return value on to setFakedResult(Object).
     */
    private static class MarkGuestForDeletionHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public MarkGuestForDeletionHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // args are forwarded without change, so whatever the caller passed is handed to
            // MiniUserManager as is.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "markGuestForDeletion", args);
            setFakedResult(result);
        }
    }

    /**
     * Query handler for getDefaultGuestRestrictions; the MiniUserManager answer goes to setFakedResult(Object).
     */
    private static class GetDefaultGuestRestrictionsHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public GetDefaultGuestRestrictionsHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // No check is made on args before forwarding, whether the array is empty, null or
            // populated.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "getDefaultGuestRestrictions", args);
            setFakedResult(result);
        }
    }

    /**
     * Mirrors setDefaultGuestRestrictions onto MiniUserManager and discards the return value. The
     * result parameter is used only by the super.afterInvoke call.
     */
    private static class SetDefaultGuestRestrictionsHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public SetDefaultGuestRestrictionsHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // Forwarded only after super.afterInvoke has returned normally.
            MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "setDefaultGuestRestrictions", args);
        }
    }

    /**
     * Mirrors removeRestrictions onto MiniUserManager after the superclass step. The arguments are
     * not rewritten, unlike in the two restriction setter handlers.
     */
    private static class RemoveRestrictionsHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public RemoveRestrictionsHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "removeRestrictions", args);
        }
    }

    /**
     * Query handler: the MiniUserManager answer for getApplicationRestrictionsForUser is passed to
     * setFakedResult. Unlike getApplicationRestrictions, only the name and args go to the invoker,
     * with no parameter types.
     */
    private static class GetApplicationRestrictionsForUserHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public GetApplicationRestrictionsForUserHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // The answer is passed on as returned, with no copying or merging with the origin's
            // result.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "getApplicationRestrictionsForUser", args);
            setFakedResult(result);
        }
    }

    /**
     * Setter: nothing MiniUserManager returns for setApplicationRestrictions flows back through
     * this handler.
     */
    private static class SetApplicationRestrictionsHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public SetApplicationRestrictionsHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "setApplicationRestrictions", args);
        }
    }

    /**
     * Forwards setSystemControlledUserRestriction after RestrictionArgsFixer. On API 23 and later
     * the args reach MiniUserManager exactly as received.
     */
    private static class SetSystemControlledUserRestrictionHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public SetSystemControlledUserRestrictionHandler(Context hostContext) {
            super(hostContext);
        }

        /**
         * The patch is not applied here, so super.beforeInvoke still sees the caller's original
         * third argument.
         */
        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // Must stay after super.afterInvoke and before the invoke. On API 22 and below the third
            // argument is then already replaced when MiniUserManager receives it.
            args = RestrictionArgsFixer.fixArgs(method, args);
            MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "setSystemControlledUserRestriction", args);
        }
    }

    /**
     * Query handler for getUserHandle; the MiniUserManager answer goes to setFakedResult(Object).
     */
    private static class GetUserHandleHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public GetUserHandleHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // Example: a getUserHandle call is answered with MiniUserManager's value for the same
            // args, and the origin's value in result is not consulted.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "getUserHandle", args);
            setFakedResult(result);
        }
    }

    /**
     * Query handler for getUserSerialNumber; the MiniUserManager answer goes to setFakedResult(Object).
     */
    private static class GetUserSerialNumberHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public GetUserSerialNumberHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // The returned value is not converted before setFakedResult, so its type must already
            // suit the intercepted method.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "getUserSerialNumber", args);
            setFakedResult(result);
        }
    }

    /**
     * Query handler for isRestricted; the MiniUserManager answer goes to setFakedResult(Object).
     */
    private static class IsRestrictedHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public IsRestrictedHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // super.afterInvoke has already finished, so any work it does happens before the
            // answer is fetched.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "isRestricted", args);
            setFakedResult(result);
        }
    }

    /**
     * Query handler for getUserCreationTime; the MiniUserManager answer goes to setFakedResult(Object).
     */
    private static class GetUserCreationTimeHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public GetUserCreationTimeHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // The order super.afterInvoke, query, setFakedResult matters. Calling setFakedResult
            // before the reassignment would pass the origin's result instead of the
            // MiniUserManager value.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "getUserCreationTime", args);
            setFakedResult(result);
        }
    }

    /**
     * Query handler for canAddMoreManagedProfiles; the MiniUserManager answer goes to setFakedResult(Object).
     */
    private static class CanAddMoreManagedProfilesHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public CanAddMoreManagedProfilesHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // args are forwarded as received, and no extra parameters are added for
            // MiniUserManager.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "canAddMoreManagedProfiles", args);
            setFakedResult(result);
        }
    }

    /**
     * Query handler for getProfiles; the MiniUserManager answer goes to setFakedResult(Object).
     */
    private static class GetProfilesHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public GetProfilesHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // Whatever object MiniUserManager returns is passed on without copying or filtering.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "getProfiles", args);
            setFakedResult(result);
        }
    }

    /**
     * Query handler for getUsers; the MiniUserManager answer goes to setFakedResult(Object).
     */
    private static class GetUsersHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public GetUsersHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // The origin's result is not combined with this answer; only the MiniUserManager value
            // goes to setFakedResult.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "getUsers", args);
            setFakedResult(result);
        }
    }

    /**
     * Fetches the icon from MiniUserManager and passes it to setFakedResult, converting it first
     * on older API levels.
     */
    private static class GetUserIconHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public GetUserIconHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "getUserIcon", args);
            // On API 22 and below the icon comes back as a file descriptor and is decoded here
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // The cast expects a ParcelFileDescriptor or null on these versions; any other
                // type throws ClassCastException before setFakedResult.
                ParcelFileDescriptor fd = (ParcelFileDescriptor) result;
                // A null descriptor skips decoding, and null is then passed on.
                if (fd != null) {
                    // BitmapFactory returns null when the descriptor cannot be decoded, so
                    // setFakedResult(Object) can still receive null on this path.
                    result = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
                }
            }
            // Example: on API 22 a descriptor becomes a decoded Bitmap, while on API 23 the object
            // from MiniUserManager goes straight through.
            setFakedResult(result);
        }
    }

    /**
     * Forwards setUserIcon with the caller's args, icon object included, without conversion.
     * Unlike getUserIcon there is no version check.
     */
    private static class SetUserIconHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public SetUserIconHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "setUserIcon", args);
        }
    }

    /**
     * Forwards setUserName with the name argument as passed; null or empty values are not checked
     * here.
     */
    private static class SetUserNameHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public SetUserNameHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "setUserName", args);
        }
    }

    /**
     * Forwards removeUser and passes its return value on to setFakedResult(Object), so the caller sees the
     * MiniUserManager outcome.
     */
    private static class RemoveUserHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public RemoveUserHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // Invoked only after super.afterInvoke, so the superclass step always runs before
            // MiniUserManager.removeUser is reached.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "removeUser", args);
            setFakedResult(result);
        }
    }

    /**
     * Mirrors setUserEnabled onto MiniUserManager. Like setUserName and setUserIcon, it passes
     * nothing to setFakedResult.
     */
    private static class SetUserEnabledHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public SetUserEnabledHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // The invoke's return value is ignored.
            MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "setUserEnabled", args);
        }
    }

    /**
     * Forwards createProfileForUser and passes the created value on to setFakedResult(Object).
     */
    private static class CreateProfileForUserHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public CreateProfileForUserHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // Unlike createUser, no parameter types are given to the invoker here, only the name
            // and args.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "createProfileForUser", args);
            setFakedResult(result);
        }
    }

    /**
     * Query handler for getCredentialOwnerProfile; the MiniUserManager answer goes to setFakedResult(Object).
     */
    private static class GetCredentialOwnerProfileHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public GetCredentialOwnerProfileHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // The answer is passed to setFakedResult unchanged, null included.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "getCredentialOwnerProfile", args);
            setFakedResult(result);
        }
    }

    /**
     * Query handler for getProfileParent; the MiniUserManager answer goes to setFakedResult(Object).
     */
    private static class GetProfileParentHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public GetProfileParentHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // args go to MiniUserManager unchanged, and the answer is passed on without
            // conversion.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "getProfileParent", args);
            setFakedResult(result);
        }
    }

    /**
     * Forwards setUserRestrictions after running args through RestrictionArgsFixer, and sets no
     * faked result.
     */
    private static class SetUserRestrictionsHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public SetUserRestrictionsHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // fixArgs changes args only for the two method names it checks, and only on API 22 and
            // below; otherwise it returns the array untouched.
            args = RestrictionArgsFixer.fixArgs(method, args);
            MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "setUserRestrictions", args);
        }
    }

    /**
     * Query handler for hasUserRestriction; the MiniUserManager answer goes to setFakedResult(Object).
     */
    private static class HasUserRestrictionHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public HasUserRestrictionHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // The origin's value in result is discarded in favour of MiniUserManager's answer for
            // the same args.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "hasUserRestriction", args);
            setFakedResult(result);
        }
    }

    /**
     * Query handler for getUserRestrictions; the MiniUserManager answer goes to setFakedResult(Object).
     */
    private static class GetUserRestrictionsHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public GetUserRestrictionsHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // No merging or filtering of restriction values happens here; the answer is forwarded
            // as returned.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "getUserRestrictions", args);
            setFakedResult(result);
        }
    }

    /**
     * Query handler for getUserInfo; the MiniUserManager answer goes to setFakedResult(Object).
     */
    private static class GetUserInfoHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public GetUserInfoHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // The answer is passed on as returned, with no conversion or null check.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "getUserInfo", args);
            setFakedResult(result);
        }
    }

    /**
     * Query handler: asks MiniUserManager for getApplicationRestrictions and passes the answer to
     * setFakedResult.
     */
    private static class GetApplicationRestrictionsHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public GetApplicationRestrictionsHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // The parameter types are given explicitly as a single String, so args is expected to
            // hold one String element. The other handlers give only the name and args.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "getApplicationRestrictions",  new Class[]{String.class}, args);
            setFakedResult(result);
        }
    }

    /**
     * Forwards createUser with a fixed parameter signature and passes the created value to
     * setFakedResult.
     */
    private static class CreateUserHandler extends com.dralerio.droidplugin.hook.handle.MiniManagerMethodHandler {
        public CreateUserHandler(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object receiver, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG8, "method:" + method.getName());
            super.beforeInvoke(receiver, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            super.afterInvoke(receiver, method, args, result);
            // The parameter types are fixed as (String, int), so args are expected to fit that
            // shape: a String followed by an int.
            result = MiniUserManagerInvoker.invoke(MiniUserManager.getInstance(), "createUser", new Class[]{String.class, int.class}, args);
            setFakedResult(result);
        }
    }

    /**
     * Inner class, not static, because it reads the enclosing hook's binder field.
     */
    private class AsBinderHandler extends com.dralerio.droidplugin.hook.HookedMethodHandler {
        AsBinderHandler(Context hostContext) {
            super(hostContext);
        }

        /**
         * Does not call super.beforeInvoke. The captured binder is handed to setFakedResult(Object), and this always
         * returns true.
         */
        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args) {
            // Nothing is logged for asBinder, unlike in the MiniManagerMethodHandler subclasses,
            // and the receiver and args are not used.
            setFakedResult(binder);
            return true;
        }
    }

}
