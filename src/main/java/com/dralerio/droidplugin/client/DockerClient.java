/*
 * Runs in a client process both as a binder stub and as a process-wide singleton. init creates the
 * instance and captures the current activity thread; initialize then stores the package, process,
 * vuid and vpid, reports this binder through PackageManagerHolder and, when vpid is set, loads a
 * parcelled config and installs hooks. Most binder methods require initialize to have finished,
 * and they delegate to ActivityManagerRegistry or ActivityRegistry. Pending-intent launches,
 * activity results and process exit are posted to a Handler, so they run on the looper of the
 * thread that called init rather than on the binder thread. The static getters read the shared
 * instance, so init must run before them.
 */
package com.dralerio.droidplugin.client;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.dralerio.droidplugin.pm.PackageManagerHolder;
import com.dralerio.helper.Log;
import com.dralerio.helper.ProcessChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import lanrovex.ActivityRegistry;
import lanrovex.ActivityThreadHolder;
import lanrovex.AppNameSetter;
import lanrovex.ArgV0Setter;
import lanrovex.DockerConfig;
import lanrovex.HostInfo;
import lanrovex.HookInstaller;
import lanrovex.LegacyAppNameSetter;
import lanrovex.ReflectUtils;

public class DockerClient extends IDockerClient.DockerClientStub {

  private static final String TAG = DockerClient.class.getSimpleName();
  private static DockerClient instance;
  /**
   * Taken once at class load from android.os.Process, so these are the real uid and pid of this
   * process, unlike vuid and vpid.
   */
  public static final int uid = android.os.Process.myUid();
  public static final int pid = android.os.Process.myPid();
  private static ProcessInfo clientInfo;

  /**
   * Fetched on the first call and then cached. A null answer is not cached, so the lookup runs
   * again next time, and init must have run because getProcessName reads the instance.
   */
  public static synchronized ProcessInfo getClientInfo() {
    if (null == clientInfo) {
      clientInfo = PackageManagerHolder.getInstance().getProcessInfo(DockerClient.getProcessName());
    }
    return clientInfo;
  }

  public static int defaultVuid() {
    return 0;
  }
  /**
   * Per-thread marker set by setInInit; a thread that never set it reads as false in isInInit.
   */
  private static ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();

  public static DockerConfig getDockerConfig() {
    return dockerConfig;
  }

  private static DockerConfig dockerConfig;

  /**
   * Reads Docker_ini_<vuid> from the app's files directory, unmarshals the whole file as a Parcel
   * and replaces the static dockerConfig; a missing file leaves that field unchanged.
   */
  private void loadDockerConfig(int vuid) {
    String configPath = context.getFilesDir() + "/Docker_ini_" + vuid;
    File file = new File(configPath);
    if (file.exists()) {
      Parcel data = Parcel.obtain();
      FileInputStream is = null;
      try {
        is = new FileInputStream(file);
        byte[] buf = new byte[(int) file.length()];
        int readLength = is.read(buf);
        // Only a complete single read is parsed; a short read or any exception leaves dockerConfig
        // as it was. The length is cast to int, so the whole file must fit in one array.
        if (readLength == buf.length) {
          data.unmarshall(buf, 0, buf.length);
          // unmarshall leaves the position at the end of the data, so it is rewound before
          // fromParcel reads from the start.
          data.setDataPosition(0);
          dockerConfig = DockerConfig.fromParcel(data);
        }
      } catch (Exception e) {
        // an unreadable config file is ignored
      } finally {
        // The Parcel is recycled on every path, including after a successful fromParcel.
        data.recycle();
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
          }
        }
      }
    }
  }

  /**
   * Replaces any earlier instance. A negative vpid skips capturing the activity thread, which
   * leaves getActivityThread returning null.
   */
  public static DockerClient init(int vpid) {
    instance = new DockerClient(vpid);
    if (vpid >= 0) {
      instance.activityThread = ActivityThreadHolder.currentActivityThread.invoke();
    }
    return instance;
  }

  /**
   * Requires init first; a vuid of 0 and the -1 sentinel both count as absent here.
   */
  public static boolean hasVuid() {
    return instance.vuid > 0;
  }

  public static DockerClient getInstance() {
    return instance;
  }

  private DockerClient(int vpid) {
    this.vpid = vpid;
  }

  private int vpid;
  private int vuid;
  private String packageName;
  private String processName;
  private boolean reported;
  private Object activityThread;
  private Context context;

  /**
   * Created during the constructor with no Looper argument, so it binds to the looper of the
   * thread calling init. The codes are 1 for a pending-intent launch, 2 for an activity result and
   * 3 for exit.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          doPendingIntentActivity(msg);
          break;
        case 2:
          doActivityResult(msg);
          break;
        case 3:
          exitProcess();
          break;
      }
    }
  };

  private volatile boolean initialized;

  /**
   * Only the first call runs the setup, and later calls return true at once. Setup failures are
   * logged rather than thrown and initialized is still set, so the result is true even after an
   * error.
   */
  public final boolean initialize(Context context, int vuid, String packageName, String processName) {
    // The application context is kept in place of the one passed in whenever it exists.
    if (context.getApplicationContext() != null) {
      context = context.getApplicationContext();
    }

    synchronized (this) {
      if (!initialized) {
        Log.i(TAG, "pack = " + packageName + " proc = " + processName + " pid = " + pid + " vpid = " + vpid + " vuid = " + vuid);
        this.context = context;
        try {
          doInit(vuid, vpid, packageName, processName, false);
          PluginRuntime.initialize(context, null);
          ActivityManagerRegistry.setup(context);
          // Config loading, hooks and provider fixes run only when vpid is not -1, and the config
          // is always read for vuid 0 from defaultVuid.
          if (hasVirtualPid()) {
            loadDockerConfig(defaultVuid());
            ProcessHelper.prepare();
            HookInstaller.installAll(context);
            PluginRuntime.getInstance().fixProviders(context);
            // A vuid of -1 passed in means unknown, so it is read back through ProcessChecker; a
            // second -1 is only logged and stays stored.
            if (this.vuid == -1) {
              this.vuid = ProcessChecker.readVuid(context, packageName);
              if (this.vuid == -1) {
                Log.e(TAG, "Obtain vuid fail, fatal error");
              }
              Log.i(TAG, "read pack = " + packageName + " vuid = " + this.vuid);
            }
          }
        } catch (Throwable e) {
          android.util.Log.e(TAG, "dinit Error", e);
        }
        initialized = true;
      }
    }
    return initialized;
  }

  public final boolean isInitialized() {
    synchronized (this) {
      return initialized;
    }
  }

  /**
   * The context and pid arguments play no part, and a null intent only logs.
   */
  public static void retryStartService(Context context, int pid, Intent serviceIntent) {
    Log.e(TAG, "Retry start service which in wrong process.");
    if (serviceIntent != null) {
      PackageManagerHolder.getInstance().startServiceByService(serviceIntent);
    }
  }

  /**
   * Stores the identity fields, reports this binder when vpid is not -1, and sets the process name
   * to packageName when vuid is 0 or more. A RemoteException from the report is logged and setup
   * goes on.
   */
  private void doInit(int vuid, int vpid, String packageName, String processName, boolean initFlag) {
    this.vuid = vuid;
    this.vpid = vpid;
    this.packageName = packageName;
    this.processName = processName;

    if (this.vpid != -1) {
      try {
        Log.i(TAG, "doInit pid: " + pid + " vpid: " + vpid + " opn: " + HostInfo.getOriginalPackageName() + " pn: " + packageName + " pg: " + processName + " client: " + this);
        PackageManagerHolder.getInstance().reportClient(HostInfo.getOriginalPackageName(), packageName, processName, this);
      } catch (RemoteException e) {
        Log.e(TAG, "ERROR: report - " + e.getMessage());
      }
    }

    if (this.vuid >= 0) {
      ArgV0Setter.setArgV0.invoke(packageName);
      // API 17 and later use the two-argument setter with 0 as its second value; older releases
      // use the one-argument form.
      if (Build.VERSION.SDK_INT >= 17) {
        AppNameSetter.setAppName.invoke(packageName, 0);
      } else {
        LegacyAppNameSetter.setAppName.invoke(packageName);
      }
    }
  }

  /**
   * Sends the same report as doInit. reported is set only in getVersion, so each call before then
   * sends again; a call before initialize, or with vpid -1, does nothing.
   */
  public void report() {
    if (initialized && !reported && this.vpid != -1) {
      try {
        Log.i(TAG, "report pid: " + pid + " vpid: " + vpid + " opn: " + HostInfo.getOriginalPackageName() + " pn: " + packageName + " pg: " + processName + " client: " + this);
        PackageManagerHolder.getInstance().reportClient(HostInfo.getOriginalPackageName(), packageName, processName, this);
      } catch (RemoteException e) {
        Log.e(TAG, "ERROR: report - " + e.getMessage());
      }
    }
  }

  /**
   * Asks the package manager when the cached vuid is 0 or less and vpid is set. The answer is
   * cached, but a non-positive answer leads to another query on the next call.
   */
  public static int getVuid() {
    if (instance.vuid <= 0 && hasVirtualPid()) {
      instance.vuid = PackageManagerHolder.getInstance().queryVuid(DockerClient.getProcessName(), pid);
    }
    return instance.vuid;
  }

  public static String getPackageName() {
    return instance.packageName;
  }

  public static String getProcessName() {
    return instance.processName;
  }

  public static Object getActivityThread() {
    return instance.activityThread;
  }

  /**
   * The only accessor that tolerates init not having run; the others dereference instance
   * directly.
   */
  public static Context getContext() {
    return instance == null ? null : instance.context;
  }

  public static boolean hasVirtualPid() {
    return instance.vpid != -1;
  }

  private void checkInitialized() {
    synchronized (this) {
      if (!initialized) {
        throw new RuntimeException("Docker Process is not initialized!!!");
      }
    }
  }

  /**
   * Besides returning 0, it marks the client as reported, finishes every activity in
   * ActivityRegistry and stops everything in ActivityManagerRegistry; release relies on this
   * teardown before it exits.
   */
  @Override
  public int getVersion() throws RemoteException {
    checkInitialized();
    reported = true;
    ActivityRegistry.finishAll();
    ActivityManagerRegistry.getInstance().stopAll();
    return 0;
  }

  @Override
  public int getUidForPackage(String packageName) throws RemoteException {
    checkInitialized();
    return ActivityManagerRegistry.getInstance().getPackageUid(packageName);
  }

  @Override
  public IBinder getProviderBinder(ProviderInfo info) throws RemoteException {
    throw new RuntimeException("Not implemented. refactor-service.");
  }

  @Override
  public void bindClient(IDockerClient client, IBinder token) throws RemoteException {
    checkInitialized();
    ActivityManagerRegistry.getInstance().attachClient(client, token);
  }

  @Override
  public void bindClientToComponent(IDockerClient client, IBinder token, ComponentName component) throws RemoteException {
    checkInitialized();
    ActivityManagerRegistry.getInstance().attachComponentClient(component, client, token);
  }

  @Override
  public boolean checkComponent(ComponentName component, int cmd) throws RemoteException {
    checkInitialized();
    return ActivityManagerRegistry.getInstance().queryComponent(component, cmd);
  }

  @Override
  public boolean startActivities(IBinder token, Intent[] intents, Bundle options) throws RemoteException {
    throw new RuntimeException("Not implemented. refactor-service.");
  }

  private void exitProcess() {
    System.exit(0);
  }

  /**
   * Exit is posted 100 ms later through the handler rather than done inline, so release returns to
   * its binder caller before System.exit runs.
   */
  private void scheduleExit() {
    Message msg = handler.obtainMessage();
    msg.what = 3;
    handler.sendMessageDelayed(msg, 100);
  }

  @Override
  public List getClients() throws RemoteException {
    checkInitialized();
    return ActivityManagerRegistry.getInstance().listClients();
  }

  /**
   * Unlike most binder methods here, it skips checkInitialized.
   */
  @Override
  public int queryClient(IBinder token) throws RemoteException {
    return ActivityRegistry.finishActivity(token);
  }

  @Override
  public void release() throws RemoteException {
    getVersion();
    scheduleExit();
  }

  @TargetApi(16)
  private void doPendingIntentActivity(Message msg) {
    Log.i(TAG, "doPendingIntentActivity  msg:" + msg.toString());
    if (msg.arg1 == 2) {
      PendingIntentArgs args = (PendingIntentArgs) msg.obj;
      Bundle info = args.bundle;

      Bundle options = info.getBundle("com.dopen.bridge.pending.get.options");
      Intent intent = info.getParcelable("com.dralerio.droidplugin.OldIntent");
      Intent fillAfter = info.getParcelable("com.dopen.bridge.pending.calling.fillinintent");
      Bundle optionsAfter = (Bundle) info.get("com.dopen.bridge.pending.calling.options");
      int requestCodeAfter = (Integer) info.get("com.dopen.bridge.pending.calling.requestcode");
      int flagMask = (Integer) info.get("com.dopen.bridge.pending.calling.flagsmask");
      int flagValues = (Integer) info.get("com.dopen.bridge.pending.calling.flagsvalues");
      int flags = (Integer) info.get("com.dopen.bridge.pending.get.flags");

      // The stored get.flags value serves as the fillIn flags before the variable is reused for
      // the merged result.
      intent.fillIn(fillAfter, flags);
      // the URI grant flags are never taken from the caller
      flagMask = flagMask & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      // Bits inside the mask come from flagValues and the rest from the intent. For example, mask
      // 0x10000003, values 0x10000001 and intent flags 0x2 give a mask of 0x10000000 and result
      // 0x10000002, which drops the caller's read-grant bit.
      flags = ((~flagMask) & intent.getFlags()) | (flagValues & flagMask);
      intent.setFlags(flags);

      // Falls back to the host context when the token names no tracked activity.
      Context context = ActivityRegistry.getActivity(args.token);
      if (context == null) {
        context = PackageManagerHolder.getInstance().getHostContext();
      }

      // A result is requested only with a non-negative request code and an Activity to receive it.
      // Otherwise the intent is launched as a new task, which Android requires when starting from
      // a non-Activity context.
      if (requestCodeAfter >= 0 && context instanceof Activity) {
        ((Activity) context).startActivityForResult(intent, requestCodeAfter, options);
      } else {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent, options);
      }
    }
  }

  @TargetApi(17)
  private void doActivityResult(Message msg) {
    PendingResult args = (PendingResult) msg.obj;
    Activity activity = ActivityRegistry.getActivity(args.token);
    Log.i(TAG, "doForResult  requestCode=" + args.requestCode + " resultCode=" + args.resultCode + " act:" + (activity != null ? activity.toString() : "null"));
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      try {
        Boolean isStoped = (Boolean) ReflectUtils.getFieldValue(activity, "mStopped");
        if (isStoped) {
          return;
        }
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
      PendingIntent pendingResult = activity.createPendingResult(args.requestCode, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
      try {
        pendingResult.send(activity, args.resultCode, args.intent);
      } catch (PendingIntent.CanceledException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public int registerClient(int type, IBinder token, Bundle info) throws RemoteException {
    Log.i(TAG, "dealPendingIntent  type:" + type + " token:" + token + " info:" + (info != null ? info.toString() : "null"));
    switch (type) {
      case 2:
      case 3: {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.arg1 = type;
        msg.obj = new PendingIntentArgs(info, token);
        handler.sendMessage(msg);
        return 0;
      }
      default:
        return -1;
    }
  }

  @Override
  public boolean handleIntent(IBinder token, int requestCode, int resultCode, Intent intent) throws RemoteException {
    Message msg = Message.obtain();
    msg.what = 2;
    msg.obj = new PendingResult(requestCode, resultCode, intent, token);
    handler.sendMessageDelayed(msg, 100);
    return true;
  }

  /**
   * true marks the calling thread, while false removes the entry rather than storing false.
   */
  public static void setInInit(boolean enterInit) {
    if (enterInit) {
      threadFlag.set(true);
    } else {
      threadFlag.remove();
    }
  }

  public static boolean isInInit() {
    Boolean value = threadFlag.get();
    return value == null ? false : value;
  }

  /**
   * Carries the Bundle and token from the binder thread to the handler.
   */
  private static class PendingIntentArgs {
    public PendingIntentArgs(Bundle bundle, IBinder token) {
      this.bundle = bundle;
      this.token = token;
    }

    Bundle bundle;
    IBinder token;
  }

  private static class PendingResult {
    public PendingResult(int requestCode, int resultCode, Intent intent, IBinder token) {
      this.requestCode = requestCode;
      this.resultCode = resultCode;
      this.intent = intent;
      this.token = token;
    }

    int requestCode;
    int resultCode;
    Intent intent;
    IBinder token;
  }
}
