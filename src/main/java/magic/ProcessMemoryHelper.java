/*
 * getTotalMemory sums the total PSS of this app's own processes. getPluginProcessInfos lists
 * plugin packages with the memory figures that the plugin manager reports.
 */
package magic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.magic.DockerApplication;
import com.qihoo.lanrovex.LanroVex;

import java.util.ArrayList;
import java.util.List;

public class ProcessMemoryHelper {
	private static ProcessMemoryHelper instance = null;

	private ProcessMemoryHelper() {
	}

	/**
	 * Created lazily, under the class lock.
	 */
	public static synchronized ProcessMemoryHelper getInstance() {
		if (instance == null) {
			instance = new ProcessMemoryHelper();
		}
		return instance;
	}

	/**
	 * Returns the sum in kilobytes, as getTotalPss reports it. If no process matches, the result
	 * is 0.
	 */
	public int getTotalMemory() {
		int memory = 0;
		Context context = DockerApplication.getAppContext();
		ActivityManager mActivityManager = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> runningApps = mActivityManager
				.getRunningAppProcesses();
		String pkgName = context.getPackageName();

		List<Integer> pids = new ArrayList<Integer>();
		for (ActivityManager.RunningAppProcessInfo proc : runningApps) {
			if (isSameProcess(proc.processName, pkgName)) {
				pids.add(proc.pid);
			}
		}

		int[] intPids = new int[pids.size()];
		for (int i = 0; i < pids.size(); i++) {
			intPids[i] = pids.get(i);
		}

		android.os.Debug.MemoryInfo[] mem = mActivityManager
				.getProcessMemoryInfo(intPids);
		for (int i = 0; i < mem.length; i++) {
			memory += mem[i].getTotalPss();
		}

		return memory;
	}

	/**
	 * Matches the package name itself, or "package:suffix" where the suffix doesn't start with
	 * "Plugin". For package a.b, "a.b:push" counts, while "a.b:Plugin1" doesn't, and neither does
	 * "a.b:x:y", which splits into three parts.
	 */
	private static boolean isSameProcess(String targetProcess, String pkgName) {
		boolean isProcessExists = false;
		if (!TextUtils.isEmpty(targetProcess)) {
			if (targetProcess.equals(pkgName)) {
				isProcessExists = true;
			} else {
				String[] parts = targetProcess.split(":");
				if (parts.length == 2) {
					String usualName = parts[0];
					String processFlag = parts[1];
					if (usualName.equals(pkgName)
							&& !processFlag.startsWith("Plugin")) {
						isProcessExists = true;
					}
				}
			}
		}

		return isProcessExists;
	}

	/**
	 * Returns null when the bundle is missing, or when its "pkg" or "mem" list is absent or the
	 * two differ in length. The lists are read in parallel, so entry i of one belongs to entry i
	 * of the other.
	 */
	public List<ProcessInfo> getPluginProcessInfos() {
		List<ProcessInfo> ret = null;
		Bundle b = LanroVex.pluginManager().getAllAppProcessInfo();
		if(b != null) {
			List<String> pkgList = b.getStringArrayList("pkg");
			List<Integer> memList = b.getIntegerArrayList("mem");
			if(pkgList != null && memList != null && pkgList.size() == memList.size()) {
				PackageManager pm = DockerApplication.getAppContext().getPackageManager();
				ret = new ArrayList<>();
				for(int i = 0; i < pkgList.size(); i++) {
					String pkg = pkgList.get(i);
					String label = null;

					try {
						ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
						label = pm.getApplicationLabel(ai).toString();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					int mem = memList.get(i);

					// Packages that the host PackageManager can't resolve, or whose label is
					// empty, are left out.
					if(!TextUtils.isEmpty(label)) {
						ProcessInfo pi = new ProcessInfo();
						pi.label = label;
						pi.packageName = pkg;
						pi.memory = mem;

						ret.add(pi);
					}
				}
			}
		}

		return ret;
	}
}
