package com.dralerio.droidplugin.hook;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One hooked method of a system-service interface. beforeInvoke runs before the real call and
 * returns true when it handled the call; the after-hook afterInvoke runs next; setFakedResult
 * sets the answer the caller gets instead of the real result. An instance serves one call at a
 * time.
 */
public class HookedMethodHandler {
    protected final Context mHostContext;
    private boolean busy;
    private boolean hasFakeResult;
    private Object fakeResult;

    public HookedMethodHandler(Context hostContext) {
        this.mHostContext = hostContext;
    }

    /** Takes this instance for one call; false when another call holds it. */
    public synchronized boolean tryAcquire() {
        if (busy) {
            return false;
        }
        busy = true;
        return true;
    }

    /** Takes this instance whatever its state. */
    public synchronized void acquire() {
        busy = true;
    }

    /** Releases this instance. */
    public synchronized void release() {
        busy = false;
    }

    public Object handleCall(Object target, Method method, Object[] args) throws Throwable {
        hasFakeResult = false;
        fakeResult = null;
        try {
            Object result = beforeInvoke(target, method, args) ? null : method.invoke(target, args);
            if (hasFakeResult) {
                result = fakeResult;
            }
            afterInvoke(target, method, args, result);
            return hasFakeResult ? fakeResult : result;
        } catch (InvocationTargetException e) {
            return onError(e.getTargetException());
        } catch (Throwable t) {
            return onError(t);
        }
    }

    /** Before the real call; true = handled here, the real call is skipped. */
    protected boolean beforeInvoke(Object receiver, Method method, Object[] args)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return false;
    }

    /** After the call, with its result. */
    protected void afterInvoke(Object receiver, Method method, Object[] args, Object result)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    }

    /** The answer the caller gets. */
    public void setFakedResult(Object result) {
        hasFakeResult = true;
        fakeResult = result;
    }

    /** A failure of the call; rethrown unless a hook answers it. */
    protected Object onError(Throwable th) throws Throwable {
        throw th;
    }
}
