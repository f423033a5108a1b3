/*
 * Compares each configured plugin package's version with a highest version set per package.
 * Depending on the result, it backs up an installed apk, installs a package through
 * PluginPackageManagerImpl, or prepares a backup apk for installation. All work runs on one
 * HandlerThread started by start2. The public methods post messages 1 to 4, and handleMessage2
 * processes them one at a time, so configMap is only touched on that thread. The config is JSON
 * kept in the app's files directory, with a bundled asset of the same name as fallback. Outcomes
 * are sent as MSReporter events.
 */
package lanrovex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.core.PluginDirHelper;
import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.dralerio.droidplugin.pm.PluginPackageManagerImpl;
import com.dralerio.helper.ClassLoaderHelper;
import com.qihoo.msdocker.report.MSReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import magic.AppUtils;
import magic.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/******
 * 插件升级控制类
 */
public class PluginUpgradeManager {
	
	private Context context;
	/**
	 * Last pid passed to onProcessChanged. It starts at 0, so the first nonzero pid always posts
	 * message 4.
	 */
	private int processId;
	private HandlerThread workerThread;
	/**
	 * Null until start2 runs. Every public instance method posts through it, so start2 must be
	 * called before any of them.
	 */
	private Handler handler;
	/**
	 * Maps package name to its configured highest version. It is cleared and refilled only inside
	 * handleMessage2 on the worker thread.
	 */
	private HashMap<String, UpgradeConfigEntry> configMap = new HashMap<String, UpgradeConfigEntry>();
	/**
	 * Shared monitor: requestBackupInstall waits on it and prepareInstallRequest notifies it.
	 */
	private Object lock = new Object();
	/**
	 * Written by prepareInstallRequest on the worker thread and returned by requestBackupInstall.
	 * It holds either null or a pair of backup apk path and install callback.
	 */
	private Object[] installResult;
	
	public PluginUpgradeManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Creates the worker thread and its handler, then posts the stored config as message 1. A null
	 * config string is still posted; parseConfig then yields an empty map and nothing is
	 * processed.
	 */
	public void start2() {
		workerThread = new HandlerThread("PluginUpgradeControlThread");
		workerThread.start();
		handler = new Handler(workerThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				handleMessage2(msg);
			}
			
		};
		String configJson = readConfigFile(context);
		handler.sendMessage(handler.obtainMessage(1, configJson));
	}
	
	/**
	 * 应用中有可能升级控制的配置文件
	 * @param configJson
	 */
	public synchronized void updateConfig(String configJson) {
		// Comparing with the stored JSON means an identical update is neither rewritten nor
		// reprocessed; an empty string is ignored.
		String oldJson = readConfigFile(context);
		if(!TextUtils.isEmpty(configJson) && !configJson.equals(oldJson)) {
			writeConfigFile(context, configJson);
			handler.sendMessage(handler.obtainMessage(1, configJson));
		}
	}
	
	/**
	 * 根据包名对具体包进行检测
	 * @param pkgName
	 */
	public void checkPackage(String pkgName) {
		// Message 2 backs up only this package, using whatever configMap the worker holds when the
		// message runs.
		handler.sendMessage(handler.obtainMessage(2, pkgName));
	}
	
	/**
	 * 发起备份apk的安装请求
	 * 
	 * @param installedInMirror
	 */
	public synchronized Object[] requestBackupInstall(PackageInfo installedInMirror) {
		// The message is posted while holding lock, and the worker must take lock before it can
		// notify, so the notify cannot come before wait releases the lock. This must not be called
		// on the worker thread, whose queue would then never run message 3.
		try {
			synchronized (lock) {
				handler.sendMessage(handler.obtainMessage(3, installedInMirror));
				lock.wait();
			}
		} catch (Exception e) {
			Log.e("PluginUpgradeManager", ""
					+ e);
		}
		return installResult;
	}
	
	/**
	 * 当容器中插件所在的进程发生变化时会被调用
	 * 
	 * @param processName
	 *            进程名称
	 * @param pid
	 *            对应进程id
	 */
	public void onProcessChanged(String processName, int pid) {
		// Only a change of pid posts a message; repeated calls with the same pid send nothing,
		// even when processName differs.
		if(processId != pid) {
			processId = pid;
			handler.sendMessage(handler.obtainMessage(4, processName));
		}
	}
	
	@SuppressWarnings("unchecked")
	private void handleMessage2(Message msg) {
		// Cases run on the worker thread in posting order, so a config update posted before
		// checkPackage is applied before that check runs.
		switch(msg.what) {
		case 1: // new config file arrived
			String configStr = (String)msg.obj;
			HashMap<String, UpgradeConfigEntry> newConfigs = parseConfig(context, configStr);
			// The map is cleared and refilled in place, and both passes below then run against the
			// new entries.
			configMap.clear();
			configMap.putAll(newConfigs);
			// The two passes filter on different upgrade modes (2 here, 1 in updateOutPlugins), so
			// a package takes part in at most one of them.
			updateInPlugins(context, configMap);
			updateOutPlugins(context, configMap);
			break;
		case 2:
			String pkgName = (String)msg.obj;
			updateOnePlugin(context, pkgName, configMap);
			break;
		case 3: // install backup apk
			PackageInfo installedInMirror = (PackageInfo)msg.obj;
			prepareInstallRequest(installedInMirror, configMap);
			break;
		case 4: // new process started
			pkgName = (String)msg.obj;
			sendProcessStartBroadcast(pkgName, configMap);
			break;
		}
	}
	
	// true when the version does not exceed the configured highest version
	private boolean isOutVersionSupported(String pkgName, int versionCode, String versionName, int highestVerCode, String highestVerName) {
		// Worked cases with highest code 100: code 99 gives true and 101 gives false. Code 100
		// gives true for every package except the single hard-coded one. For that package, at
		// equal codes, names are compared: 8.0.2 against 8.0.1 returns 1, so false. An unparsable
		// part returns -200, also false. An empty name on either side skips the name check and
		// keeps true.
		boolean result = true;
		if(versionCode < highestVerCode) { // below the highest version
			return true;
		} else if(versionCode == highestVerCode && "com.tencent.mm".equals(pkgName)) {
			if(!TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(highestVerName)) {
				int r = compareVersionNames(versionName, highestVerName);
				if(r != 0 && r != -1) { // newer than the highest version
					return false;
				}
			}
		} else if(versionCode > highestVerCode) {
			return false;
		}
		return result;
	}
	
	/**
	 * For each configured mode-1 package that PluginPackageManagerImpl reports as installed, and
	 * that the context's package manager knows at or below the configured version, it copies the
	 * apk from sourceDir to the backup path. It then records the PackageInfo with ApkInfo and
	 * starts a background class-loader build over the copy. An exception in one entry is logged
	 * and the loop moves on.
	 */
	private void updateOutPlugins(Context context, HashMap<String, UpgradeConfigEntry> configMap) {
		if(configMap != null) {
			for(Map.Entry<String, UpgradeConfigEntry> map : configMap.entrySet()) {
				try {
					String pkgName = map.getKey();
					UpgradeConfigEntry configEntry = map.getValue();
					if(!TextUtils.isEmpty(pkgName) && configEntry != null) {
						if(!PluginPackageManagerImpl.getInstance().isPackageInstalled(pkgName)) {
							continue;
						}
						
						int dispatchMode = PluginPackageManagerImpl.getInstance().getUpgradeMode(pkgName);
						if(dispatchMode != 1) {
							continue;
						}
						
						PackageInfo installedInHost = getInstalledPackageInfo(context, pkgName);
						if(installedInHost == null) {
							continue;
						}
						
						boolean b = isOutVersionSupported(installedInHost.packageName, 
								installedInHost.versionCode, 
								installedInHost.versionName, 
								configEntry.highestVersionCode, 
								configEntry.highestVersionName);
						if(!b) {
							continue;
						}
						
						String innerApkPath = PluginDirHelper.getBackupApkPath(context, pkgName);
						
						// A backup whose version code and name both equal the installed package's
						// is treated as current and not copied again.
						PackageInfo backupApk = getArchivePackageInfo(context, innerApkPath);
						if(backupApk != null && (backupApk.versionCode == installedInHost.versionCode) && (installedInHost.versionName.equals(backupApk.versionName))
								) {
							continue;
						}
						
						String outApkPath = installedInHost.applicationInfo.sourceDir;
						String innerApk = PluginDirHelper.getBackupApkPath(this.context, installedInHost.packageName);
						File bakFile = new File(innerApk);
						// Removes any earlier backup before the copy writes to the same path.
						bakFile.delete();
						AppUtils.copyFile(outApkPath, innerApk);
						// Records the copied version; prepareInstallRequest later requires the
						// backup's version to match this record.
						ApkInfo.write(new File(PluginDirHelper.getApkInfoPath(context, installedInHost.packageName)), installedInHost);
						runDexOpt(innerApk, installedInHost.packageName);
					}
				} catch (Exception e) {
					Log.e("PluginUpgradeManager", " " + e);
				}
			}
		}
	}
	
	/**
	 * For each configured mode-2 package, it checks the version against the config and against the
	 * other known version. When both checks pass, it installs through PluginPackageManagerImpl.
	 * Every outcome is reported as an in_to_out event.
	 */
	private void updateInPlugins(Context context, HashMap<String, UpgradeConfigEntry> configMap) {
		if(configMap != null) {
			for(Map.Entry<String, UpgradeConfigEntry> map : configMap.entrySet()) {
				try {
					String pkgName = map.getKey();
					UpgradeConfigEntry configEntry = map.getValue();
					if(!TextUtils.isEmpty(pkgName) && configEntry != null) {
						if(!PluginPackageManagerImpl.getInstance().isPackageInstalled(pkgName)) {
							continue;
						}
						
						int dispatchMode = PluginPackageManagerImpl.getInstance().getUpgradeMode(pkgName);
						if(dispatchMode != 2) {
							continue;
						}
						
						// installedInMirror is read from the context's package manager, and outApk
						// from PluginPackageManagerImpl. If either is missing, the package is
						// reported with -1 versions.
						PackageInfo installedInMirror = getInstalledPackageInfo(context, pkgName);
						PackageInfo outApk = PluginPackageManagerImpl.getInstance().getPackageInfo(pkgName, 0);
						if(installedInMirror == null || outApk == null) {
							reportInToOut(pkgName, -1, "-1", -1, "-1", configEntry.highestVersionCode, configEntry.highestVersionName, "fail_get_package_info");
							continue;
						}
						
						// Both checks must pass. The installed version must be within the config,
						// and the version PluginPackageManagerImpl returns must not exceed the
						// installed one. For example, with config 100, installed 90 and 95 from
						// PluginPackageManagerImpl, the second check fails and the result is
						// reported as ok_ver_is_higher_than_config.
						boolean b = isOutVersionSupported(pkgName, 
								installedInMirror.versionCode, 
								installedInMirror.versionName, 
								configEntry.highestVersionCode, 
								configEntry.highestVersionName);
						if(b) {
							b = isOutVersionSupported(pkgName, 
									outApk.versionCode, 
									outApk.versionName, 
									installedInMirror.versionCode, 
									installedInMirror.versionName);
						}
						// Final copies let the install callback, which may run after this
						// iteration ends, report this entry's versions.
						final PackageInfo outVer = outApk;
						final PackageInfo inVer = installedInMirror;
						final String packageName = pkgName;
						final UpgradeConfigEntry config = configEntry;
						if(b) {
							// The callback only reports success or failure; start and progress are
							// ignored, and asBinder returns null.
							PluginPackageManagerImpl.getInstance().installPackage(installedInMirror, new IPackageInstallCallback() {

								@Override
								public void onStarted(String pkgName) {
									
								}

								@Override
								public void onProgress(String pkgName, int progress) {
									
								}

								@Override
								public void onFinished(String pkgName, boolean success) {
									Log.w("PluginUpgradeManager", "--- in to out --- " + success);
									if(success) {
										reportInToOut(packageName, outVer.versionCode, outVer.versionName, inVer.versionCode, inVer.versionName, 
												config.highestVersionCode, config.highestVersionName, "ok_change");
									} else {
										reportInToOut(packageName, outVer.versionCode, outVer.versionName, inVer.versionCode, inVer.versionName, 
												config.highestVersionCode, config.highestVersionName, "fail_install");
									}
								}

								@Override
								public IBinder asBinder() {
									return null;
								}}
							, true);
						} else {
							reportInToOut(pkgName, outVer.versionCode, outVer.versionName, inVer.versionCode, inVer.versionName, 
									config.highestVersionCode, config.highestVersionName, "ok_ver_is_higher_than_config");
							continue;
						}
					}
				} catch (Exception e) {
					Log.e("PluginUpgradeManager", " " + e);
				}
			}
		}
	}
	
	/**
	 * Runs on the worker for message 3. installResult is filled only when the package passed in
	 * exceeds its configured highest version and a usable backup exists. The backup must parse as
	 * an archive of the same package, be within the config, and match the version code and name
	 * stored in ApkInfo. Every other path leaves installResult null and reports the reason. A
	 * package with no config entry reports nothing.
	 */
	private void prepareInstallRequest(PackageInfo apkFile, HashMap<String, UpgradeConfigEntry> configMap) {
		// Cleared first so that an earlier request's result is never returned for this one.
		installResult = null;
		if(apkFile == null || TextUtils.isEmpty(apkFile.packageName)) {
			// do nothing
		} else if(configMap != null) {
			try {
				final PackageInfo installedInMirror = apkFile;
				final UpgradeConfigEntry configEntry = configMap.get(installedInMirror.packageName);
				if(configEntry != null) {
					boolean b = isOutVersionSupported(installedInMirror.packageName, 
							installedInMirror.versionCode, 
							installedInMirror.versionName, 
							configEntry.highestVersionCode, 
							configEntry.highestVersionName);
					// A package within its config needs no backup and ends with
					// ok_out_ver_is_supported.
					if(!b) {
						String innerApk = PluginDirHelper.getBackupApkPath(this.context, installedInMirror.packageName);
						if(!TextUtils.isEmpty(innerApk)) {
							// apk source that really intended to be installed
							String actualPath = innerApk;
							File file = new File(actualPath);
							// check whether the backup file exists
							if(file != null && file.exists()) {
								//check whether file is valid package
								final PackageInfo backupApk = getArchivePackageInfo(this.context, innerApk);
								String apkInfoFile = PluginDirHelper.getApkInfoPath(context, installedInMirror.packageName);
								ApkInfo apkInfo = ApkInfo.read(new File(apkInfoFile));
								if(backupApk != null && apkInfo != null) {
									if(installedInMirror.packageName.equals(backupApk.packageName)) {
										b = isOutVersionSupported(installedInMirror.packageName, 
												backupApk.versionCode, 
												backupApk.versionName, 
												configEntry.highestVersionCode, 
												configEntry.highestVersionName);
										if(b) {
											// Both version code and name must equal the ones
											// ApkInfo recorded when the backup was copied; any
											// difference is reported as
											// fail_backup_file_ver_wrong.
											if(backupApk.versionCode == apkInfo.versionCode && backupApk.versionName.equals(apkInfo.versionName)) {
											// The caller receives the backup path and a callback
											// that reports the install outcome; no install is
											// started here.
											installResult = new Object[2];
											installResult[0] = innerApk;
											installResult[1] = new IPackageInstallCallback() {
	
												@Override
												public void onStarted(String pkgName) {
													
												}
	
												@Override
												public void onProgress(String pkgName, int progress) {
													
												}
	
												@Override
												public void onFinished(String pkgName, boolean success) {
													Log.w("PluginUpgradeManager", "+++++ out to in +++++ " + success);
													if(success) {
														reportOutToIn(installedInMirror.packageName, installedInMirror.versionCode, installedInMirror.versionName, backupApk.versionCode, backupApk.versionName,
																configEntry.highestVersionCode, configEntry.highestVersionName, 
																"ok_change");
													} else {
														reportOutToIn(installedInMirror.packageName, installedInMirror.versionCode, installedInMirror.versionName, backupApk.versionCode, backupApk.versionName,
																configEntry.highestVersionCode, configEntry.highestVersionName, 
																"fail_install");
													}
												}
	
												@Override
												public IBinder asBinder() {
													return null;
												}
											};
										
										} else {
											reportOutToIn(installedInMirror.packageName, installedInMirror.versionCode, installedInMirror.versionName, backupApk.versionCode, backupApk.versionName,
													configEntry.highestVersionCode, configEntry.highestVersionName, 
													"fail_backup_file_ver_wrong");
										}
									} else {
										// The backup itself exceeds the configured highest
										// version.
										reportOutToIn(installedInMirror.packageName, installedInMirror.versionCode, installedInMirror.versionName, backupApk.versionCode, backupApk.versionName,
												configEntry.highestVersionCode, configEntry.highestVersionName, 
												"fail_backup_file_ver_wrong");
									}
								} else {
									// The backup's package name differs from the requested one;
									// this is reported with the same result type as a version
									// mismatch.
									reportOutToIn(installedInMirror.packageName, installedInMirror.versionCode, installedInMirror.versionName, backupApk.versionCode, backupApk.versionName,
											configEntry.highestVersionCode, configEntry.highestVersionName, 
											"fail_backup_file_ver_wrong");
								}
								}  else if(backupApk == null) {
									// The backup file exists but could not be parsed as an
									// archive.
									reportOutToIn(installedInMirror.packageName, installedInMirror.versionCode, installedInMirror.versionName, -1, "-1",
											configEntry.highestVersionCode, configEntry.highestVersionName, 
											"fail_invalid_backup_file");
								} else {
									// The backup parsed, but its ApkInfo record could not be read.
									reportOutToIn(installedInMirror.packageName, installedInMirror.versionCode, installedInMirror.versionName, -1, "-1",
											configEntry.highestVersionCode, configEntry.highestVersionName, 
											"fail_invalid_apk_info_file");
								}
							} else {
								reportOutToIn(installedInMirror.packageName, installedInMirror.versionCode, installedInMirror.versionName, -1, "-1",
										configEntry.highestVersionCode, configEntry.highestVersionName, 
										"fail_backup_file_not_exists");
							}
						} else {
							reportOutToIn(installedInMirror.packageName, installedInMirror.versionCode, installedInMirror.versionName, -1, "-1",
									configEntry.highestVersionCode, configEntry.highestVersionName, 
									"fail_backup_file_not_exists");
						}
					} else {
						reportOutToIn(installedInMirror.packageName, installedInMirror.versionCode, installedInMirror.versionName, -1, "-1",
								configEntry.highestVersionCode, configEntry.highestVersionName, 
								"ok_out_ver_is_supported");
					}
				}
			} catch (Exception e) {
				Log.e("PluginUpgradeManager", " " + e);
			}
		}
		// Notifies even when nothing was prepared or an exception was caught, so a waiting
		// requestBackupInstall is always released.
		try {
			synchronized (lock) {
				lock.notify();
			}
		} catch (Exception e) {
			Log.e("PluginUpgradeManager", " " + e);
		}
	}
	
	/**
	 * On a new thread, builds a path class loader over the backup apk using the host code path and
	 * the plugin's optimized and native library directories. The loader returned is not kept.
	 * Failures are logged, and the done message is logged either way.
	 */
	private void runDexOpt(final String pluginPath, final String packageName) {
		new Thread(new Runnable() {
			public void run() {
				try {
					if (!TextUtils.isEmpty(pluginPath) && !TextUtils.isEmpty(packageName)) {
						ClassLoader parent = ClassLoaderHelper.getParentClassLoader(null);
						String optimizingPath = PluginDirHelper.getOptimizedDirectory(PluginApplication.getAppContext(), packageName);
						String libDir = PluginDirHelper.getNativeLibraryDir(PluginApplication.getAppContext(), packageName);
						ClassLoaderHelper.createPathClassLoader(PluginApplication.getAppContext().getPackageCodePath(), pluginPath, optimizingPath, libDir, parent);
					}
				} catch (Exception e) {
					Log.e("PluginUpgradeManager", " ", e);
				}
				Log.w("PluginUpgradeManager", "doDexOpt done ");
			}
		}).start();
	}
	
	/*
	 * back up the outside package of one configured plugin
	 */
	private void updateOnePlugin(Context context, String pkgName, HashMap<String, UpgradeConfigEntry> configMap) {
		// Same checks and copy steps as one entry of updateOutPlugins, except that an existing
		// backup with a matching version is copied over instead of skipped.
		try {
			if(!TextUtils.isEmpty(pkgName) && configMap != null) {
				UpgradeConfigEntry configEntry = configMap.get(pkgName);
				if(configEntry != null) {
					if(!PluginPackageManagerImpl.getInstance().isPackageInstalled(pkgName)) {
						return;
					}
					
					int dispatchMode = PluginPackageManagerImpl.getInstance().getUpgradeMode(pkgName);
					if(dispatchMode != 1) {
						return;
					}
					
					PackageInfo installedInHost = getInstalledPackageInfo(context, pkgName);
					if(installedInHost == null) {
						return;
					}
					
					boolean b = isOutVersionSupported(pkgName, 
							installedInHost.versionCode, 
							installedInHost.versionName, 
							configEntry.highestVersionCode, 
							configEntry.highestVersionName);
					if(!b) {
						return;
					}
					
					String outApkPath = installedInHost.applicationInfo.sourceDir;
					String innerApk = PluginDirHelper.getBackupApkPath(this.context, installedInHost.packageName);
					File bakFile = new File(innerApk);
					bakFile.delete();
					AppUtils.copyFile(outApkPath, innerApk);
					ApkInfo.write(new File(PluginDirHelper.getApkInfoPath(context, installedInHost.packageName)), installedInHost);
					runDexOpt(innerApk, installedInHost.packageName);
				}
			}
		} catch (Exception e) {
			Log.e("PluginUpgradeManager", " " + e);
		}
	}
	
	/**
	 * Broadcasts only for names that are keys of configMap, with the name carried under pkg_name.
	 */
	private void sendProcessStartBroadcast(String packageName, HashMap configMap) {
		try {
			if(!TextUtils.isEmpty(packageName) && configMap != null) {
				if(configMap.containsKey(packageName)) {
					Intent intent = new Intent("com.dralerio.doirplugin.PLUGIN_UPGRADE_ON_PROCESS_START");
					intent.putExtra("pkg_name", packageName);
					context.sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			Log.e("PluginUpgradeManager", " " + e);
		}
	}
	
	/**
	 * Uses the section keyed by the host app's own versionCode as a string. It falls back to the
	 * default section when that key is missing or has no data array; a host at versionCode 300
	 * reads the data array under "300" first. Each item needs a non-empty pkgname. A missing
	 * highest_vercode becomes 0, and a later item with the same pkgname replaces the earlier one.
	 * Any parse error stops the loop but keeps the entries already read.
	 */
	private HashMap<String, UpgradeConfigEntry> parseConfig(Context context, String configJson) {
		HashMap<String, UpgradeConfigEntry> result = new HashMap<String, UpgradeConfigEntry>();
		try {
			if(!TextUtils.isEmpty(configJson)) {
				JSONObject configObj = new JSONObject(configJson);
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				if(configObj != null && packageInfo != null) {
					JSONArray configData = null;
					JSONObject macthObj = configObj.optJSONObject("" + packageInfo.versionCode);
					if(macthObj != null) {
						configData = macthObj.optJSONArray("data");
					}
					if(configData == null) {
					    JSONObject defaultObj = configObj.optJSONObject("default");
						if(defaultObj != null) {
							configData = defaultObj.optJSONArray("data");
						}	
					}
					if(configData != null) {
						for(int i = 0, s = configData.length(); i < s; i++) {
							JSONObject obj = (JSONObject)configData.get(i);
							String pkgName = obj.optString("pkgname");
							int code = obj.optInt("highest_vercode");
							String name = obj.optString("highest_vername");
							if(!TextUtils.isEmpty(pkgName)) {
								UpgradeConfigEntry entry = new UpgradeConfigEntry();
								entry.packageName = pkgName;
								entry.highestVersionCode = code;
								entry.highestVersionName = name;
								result.put(pkgName, entry);
								Log.w("PluginUpgradeManager", "parseConfigFile " + pkgName + ", " + code+ ", " + name);
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			Log.e("PluginUpgradeManager", "" + e);
		}
		return result;
	}
	
	/**
	 * Replaces the stored config with configJson encoded as UTF-8; a null context or null string
	 * writes nothing.
	 */
	private void writeConfigFile(Context context, String configJson) {
		FileOutputStream fos = null;
		try {
			if (context != null && configJson != null) {
				File configFile = new File(context.getFilesDir(), "plugin_upgrade_control_config.json");
				if (configFile.exists()) {
					configFile.delete();
				}
				fos = new FileOutputStream(configFile);
				byte[] d = configJson.getBytes("UTF-8");
				fos.write(d);
				fos.flush();
			}
		} catch (Throwable e) {
			Log.e("PluginUpgradeManager", "" + e);
		} finally {
			FileUtils.closeQuietly(fos);
		}
		
	}
	
	/**
	 * Prefers the copy in the files directory and reads the bundled asset only when that file is
	 * absent or could not be opened. Returns null when neither is available.
	 */
	public static String readConfigFile(Context context) {
		String result = null;
		if (context != null) {
			InputStream in = null;
			try {
				File configFile = new File(context.getFilesDir(), "plugin_upgrade_control_config.json");
				if (configFile.exists()) {
					in = new FileInputStream(configFile);
				}
				if (in != null) {
					result = readStreamToString(in);
				}
			} catch (Exception e) {
				Log.e("PluginUpgradeManager", "" + e);
			}
			if (in == null) {
				try {
					in = context.getAssets().open("plugin_upgrade_control_config.json");
					if (in != null) {
						result = readStreamToString(in);
					}
				} catch (Exception e) {
					Log.e("PluginUpgradeManager", "" + e);
				}
			}
			FileUtils.closeQuietly(in);
		}

		return result;
	}
	
	/**
	 * Returns null for an empty name, an unknown package or any other failure, so callers treat
	 * null as not installed.
	 */
	private PackageInfo getInstalledPackageInfo(Context context, String pkgName) {
		try {
			if(context == null || TextUtils.isEmpty(pkgName)) {
				return null;
			}
			return context.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (Exception e) {
			Log.e("PluginUpgradeManager", " " + e);
		}
		return null;
	}
	
	/**
	 * Parses an apk file without installing it; returns null when the path is empty or the file
	 * cannot be read.
	 */
	private PackageInfo getArchivePackageInfo(Context context, String pkgFile) {
		try {
			if(context == null || TextUtils.isEmpty(pkgFile)) {
				return null;
			}
			return context.getPackageManager().getPackageArchiveInfo(pkgFile, 16384);
		} catch (Exception e) {
			Log.e("PluginUpgradeManager", " " + e);
		}
		return null;
	}

	/**
	 * One configured package: its name and the highest version code and name allowed for it.
	 */
	private class UpgradeConfigEntry {
		public String packageName;
		public int highestVersionCode;
		public String highestVersionName;
	}

	/**
	 * Joins lines with their line breaks removed and decodes with the platform default charset. If
	 * reading fails, it returns what was read so far.
	 */
	private static String readStreamToString(InputStream in) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (Throwable e) {
			Log.e("PluginUpgradeManager", " " + e);
		} finally {
			FileUtils.closeQuietly(reader);
		}

		return sb.toString();
	}
	
	/**
	 * @return 0: v1=v2, 1: v1>v2, -1: v1<v2, -200: parse error
	 */
	private int compareVersionNames(String v1, String v2) {
		// Splits both names on dots and compares the parts as integers. When all common parts are
		// equal, the name with more parts is greater, so 7.0 against 7.0.1 returns -1. A
		// non-numeric part makes parseInt throw, and the result becomes -200.
		int result = 0;
		try {
			if(TextUtils.isEmpty(v1) && TextUtils.isEmpty(v2)) {
				result = 0;
			} else if(TextUtils.isEmpty(v1)) {
				result = -1;
			} else if(TextUtils.isEmpty(v2)) {
				result = 1;
			} else if(v1.equals(v2)) {
				result = 0;
			} else {
				String[] s1 = v1.split("\\.");
				String[] s2 = v2.split("\\.");
				int l = s1.length < s2.length ? s1.length : s2.length;
				for(int i = 0; i < l; i++) {
					if(Integer.parseInt(s1[i]) < Integer.parseInt(s2[i])) {
						return -1;
					}  else if(Integer.parseInt(s1[i]) > Integer.parseInt(s2[i])) {
						return 1;
					}
				}
				if(s1.length == s2.length) {
					return 0;
				} else {
					return s1.length < s2.length ? -1 : 1;
				}
			}
		} catch (Exception e) {
			Log.e("PluginUpgradeManager", "" + e);
			result = -200;
		}
		
		return result;
	}
	
	// reports the result of switching a plugin from the outside package to the backup apk
	private void reportOutToIn(String pkgName, int outVerCode, String outVerName,
			int inVerCode, String inVerName, int configVerCode,
			String configVerName, String type) {
		try {
			// All values are strings, with version codes turned into text by concatenation; a
			// failure while reporting is only logged.
			HashMap<String, String> map = new HashMap<String, String>(8);
			map.put("pkg_name", pkgName);
			map.put("out_ver_code", "" + outVerCode);
			map.put("out_ver_name", outVerName);
			map.put("in_ver_code", "" + inVerCode);
			map.put("in_ver_name", inVerName);
			map.put("config_ver_code", "" + configVerCode);
			map.put("config_ver_name", configVerName);
			map.put("change_result", type);
			MSReporter.onEvent(context, "plugin_upgrade_control_out_to_in", map);
		} catch (Exception e) {
			Log.e("PluginUpgradeManager", "" + e);
		}
	}
	
	// reports the result of switching a plugin from the inside package to the outside package
	private void reportInToOut(String pkgName, int inVerCode, String inVerName, 
			int outVerCode, String outVerName, int configVerCode, 
			String configVerName, String type) {
		try {
			// Same field layout as reportOutToIn, but with in_ver fields first and the event named
			// plugin_upgrade_control_in_to_out.
			HashMap<String, String> map = new HashMap<String, String>(8);
			map.put("pkg_name", pkgName);
			map.put("in_ver_code", "" + inVerCode);
			map.put("in_ver_name", inVerName);
			map.put("out_ver_code", "" + outVerCode);
			map.put("out_ver_name", outVerName);
			map.put("config_ver_code", "" + configVerCode);
			map.put("config_ver_name", configVerName);
			map.put("change_result", type);
			MSReporter.onEvent(context, "plugin_upgrade_control_in_to_out", map);
		} catch (Exception e) {
			Log.e("PluginUpgradeManager", "" + e);
		}
	}
	

}
