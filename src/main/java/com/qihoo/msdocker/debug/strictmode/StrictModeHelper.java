/*
 * Turns on Android StrictMode checks for debug builds, reaching the StrictMode API only through
 * reflection so that a missing class or method is printed and swallowed instead of thrown.
 * enableStrictMode is the entry point: when DebugEnv.ENABLE_STRICT_MODE is set, it installs a
 * thread policy and a VM policy that detect everything and log violations. It then starts a logcat
 * process that writes the StrictMode tag to external storage. noteSlowCall forwards a label to
 * StrictMode.noteSlowCall under the same flag.
 */
package com.qihoo.msdocker.debug.strictmode;

import android.os.Environment;
import android.util.Log;

import com.qihoo.msdocker.debug.DebugEnv;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StrictModeHelper {

    /**
     * Both policies are built with isAll false, so only the logging penalty is applied; no dialog
     * or death penalty is ever added from here.
     */
    public static void enableStrictMode() {
        if (DebugEnv.ENABLE_STRICT_MODE) {
            applyThreadPolicy(false);
            applyVmPolicy(false);
            dumpStrictModeLog();
        }
    }

    /**
     * When the flag is off this does nothing. Otherwise every reflection failure is only printed,
     * including an exception thrown by noteSlowCall itself and wrapped in
     * InvocationTargetException.
     */
    public static void noteSlowCall(String s) {
        if (DebugEnv.ENABLE_STRICT_MODE) {
            try {
                Class<?> StrictMode = Class.forName("android.os.StrictMode");
                Method noteSlowCall = StrictMode.getMethod("noteSlowCall", String.class);
                // noteSlowCall is static, so the receiver passed to invoke is ignored.
                noteSlowCall.invoke(StrictMode, s);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs mounted external storage; otherwise nothing is dumped.
     */
    private static void dumpStrictModeLog() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdDir = Environment.getExternalStorageDirectory();
            if (sdDir != null) {
                File dumpDir = new File(sdDir, "strictmode");
                if (dumpDir != null) {
                    try {
                        // logcat -f writes to this path as a file, so once it exists later calls
                        // start no second logcat process. Any failure to spawn the process is
                        // swallowed silently.
                        if (!dumpDir.exists()) {
                            Log.d("StrictModeHelper", dumpDir.getAbsolutePath());
                            // The -s StrictMode:d filter silences every other tag and keeps
                            // StrictMode messages at debug level and above; -v time prefixes each
                            // line with a timestamp.
                            Runtime.getRuntime().exec("logcat -f " + dumpDir.getAbsolutePath() + " -v time -s StrictMode:d");
                        }
                    } catch (Exception e) {
                    }
                }


            }
        }
    }

    /**
     * Builds a ThreadPolicy through its Builder in this order: detectAll, penaltyLog,
     * penaltyDialog when isAll is true, then build. The result is installed for the calling
     * thread.
     */
    private static void applyThreadPolicy(boolean isAll) {
        try {
            Class<?> StrictMode = Class.forName("android.os.StrictMode");
            Class<?> ThreadPolicyBuilder = Class.forName("android.os.StrictMode$ThreadPolicy$Builder");

            Method setThreadPolicy = StrictMode.getMethod("setThreadPolicy", Class.forName("android.os.StrictMode$ThreadPolicy"));
            Method detectAll = ThreadPolicyBuilder.getMethod("detectAll");
            Method penaltyLog = ThreadPolicyBuilder.getMethod("penaltyLog");
            Method build = ThreadPolicyBuilder.getMethod("build");

            // Each builder method is invoked for its effect on this one instance; the builder it
            // returns is discarded.
            Object threadReadPolicy = ThreadPolicyBuilder.newInstance();
            detectAll.invoke(threadReadPolicy);
            penaltyLog.invoke(threadReadPolicy);
            if (isAll) {
                Method penaltyDialog = ThreadPolicyBuilder.getMethod("penaltyDialog");
                penaltyDialog.invoke(threadReadPolicy);
            }
            Object policyBuild = build.invoke(threadReadPolicy);
            // setThreadPolicy is static, so the first invoke argument is ignored and only
            // policyBuild matters.
            setThreadPolicy.invoke(setThreadPolicy, policyBuild);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same sequence as applyThreadPolicy but for the process-wide VmPolicy. When isAll is
     * true, the extra penalty is penaltyDeath, which ends the process on a violation.
     */
    private static void applyVmPolicy(boolean isAll) {
        try {
            Class<?> StrictMode = Class.forName("android.os.StrictMode");
            Class<?> ThreadPolicyBuilder = Class.forName("android.os.StrictMode$VmPolicy$Builder");

            Method setThreadPolicy = StrictMode.getMethod("setVmPolicy", Class.forName("android.os.StrictMode$VmPolicy"));
            Method detectAll = ThreadPolicyBuilder.getMethod("detectAll");
            Method penaltyLog = ThreadPolicyBuilder.getMethod("penaltyLog");
            Method build = ThreadPolicyBuilder.getMethod("build");

            Object thredReadPolicy = ThreadPolicyBuilder.newInstance();
            detectAll.invoke(thredReadPolicy);
            penaltyLog.invoke(thredReadPolicy);
            if (isAll) {
                Method penaltyDialog = ThreadPolicyBuilder.getMethod("penaltyDeath");
                penaltyDialog.invoke(thredReadPolicy);
            }
            Object policyBuild = build.invoke(thredReadPolicy);
            setThreadPolicy.invoke(setThreadPolicy, policyBuild);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
