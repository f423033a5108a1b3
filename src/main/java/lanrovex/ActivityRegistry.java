/*
 * Keeps a process-wide static map from each activity's token to a record of that activity, so code
 * holding only a token can find or finish it. The token is read by reflection from the private
 * mToken field declared in android.app.Activity. register, unregister and getActivity lock the
 * map. finishActivity and finishAll first try a reflective finishActivity call on the object from
 * ActivityManagerAccess, and fall back to Activity.finish() when that call returns false or
 * throws.
 */
package lanrovex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dralerio.helper.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 管理Activity对应关系
 * 以Activity的token为键，保存Activity及其ActivityInfo
 */
public class ActivityRegistry {
    private static final String TAG = ActivityRegistry.class.getSimpleName();
	/**
	 * Locked on its own monitor in register, unregister and getActivity. A later register with the
	 * same token replaces the earlier record.
	 */
	private static final Map<IBinder, ActivityRecord> activityRecords = new HashMap<IBinder, ActivityRecord>();
	/**
	 * Fetched once by invokeFinishActivity and reused by later calls; it stays null until the
	 * first finish attempt.
	 */
	private static Object activityManagerProxy;

	/**
	 * Keeps the token computed when the record is built, so finishAll can look the record up again
	 * by its key.
	 */
	private static class ActivityRecord {
        private IBinder token;
		private final Activity activity;
		private final ActivityInfo info;
		private final ActivityInfo targetInfo;

        private ActivityRecord(Activity activity, ActivityInfo info, ActivityInfo targetInfo) {
            this.activity = activity;
            this.info = info;
            this.targetInfo = targetInfo;
            token = getActivityToken(activity);
        }

        public Activity getActivity() {
			return activity;
		}
    }


    public static void onBeforeLaunch(Activity activity, ActivityInfo info, ActivityInfo targetInfo, Intent intent) {
	}

	/**
	 * Walks up from the runtime class to the class named android.app.Activity, reads its private
	 * mToken field and restores the field's accessibility flag as it found it. Returns null when
	 * no such superclass exists, the field is missing or reflection fails, so every caller must
	 * check.
	 */
	@Nullable
    public static IBinder getActivityToken(@NonNull Activity container) {
        IBinder token = null;
        try {
	        Class c = container.getClass();
	        while (c != null) {
	            if (c.getName().equalsIgnoreCase("android.app.Activity")) {
	                Field mToken = c.getDeclaredField("mToken");
	                boolean accessible = mToken.isAccessible();
	                if (!accessible) mToken.setAccessible(true);
	                token = (IBinder) mToken.get(container);
	                if (!accessible) mToken.setAccessible(false);
	                break;
	            }
	            c = c.getSuperclass();
	        }
        } catch (IllegalAccessException | IllegalArgumentException |
                NoSuchFieldException | NullPointerException e) {
            e.printStackTrace();
        }
        return token;
    }

	/**
	 * When no token can be read, only an error is logged and nothing is stored, so getActivity can
	 * never find that activity.
	 */
	public static void register(Activity activity, ActivityInfo info,
			ActivityInfo targetInfo) {
        synchronized (activityRecords) {
            IBinder token = getActivityToken(activity);
            if (token != null) {
                activityRecords.put(token, new ActivityRecord(activity, info, targetInfo));
            }else{
                Log.e(TAG, "Activity Token is null!!!!");
            }
        }
	}

    /**
     * Returns null for a token that was never registered or has already been unregistered.
     */
    @Nullable
    public static Activity getActivity(@NonNull IBinder token){
        Activity rs = null;
        synchronized (activityRecords) {
            ActivityRecord t = activityRecords.get(token);
            if (t != null){
                rs = t.getActivity();
            }
        }
        return rs;
    }

	/**
	 * Reads the token from the activity again; if that read fails, the record stays in the map.
	 */
	public static void unregister(Activity activity) {
        synchronized (activityRecords) {
            final IBinder token = getActivityToken(activity);
            if (token != null) {
                activityRecords.remove(token);
            }
        }
	}

	/**
	 * Returns 1 when a record exists for the token and 0 otherwise. The record is not removed
	 * here.
	 */
	public static int finishActivity(@NonNull IBinder token) {
        ActivityRecord ar = activityRecords.get(token);
        if(ar != null){
			Activity activity = activityRecords.get(token).activity;;
			if(!invokeFinishActivity(activity)) {
				activity.finish();
			}
            return 1;
        }else{
            return 0;
        }
	}

	/**
	 * finish all activity in cache.
	 */
	public static void finishAll() {
		// Iterates the values view directly and fetches each activity again through its record's
		// token.
		Collection<ActivityRecord> ars = activityRecords.values();
		if(ars.size() > 0){
			for (ActivityRecord ar : ars) {
				Activity activity = activityRecords.get(ar.token).activity;
				if(!invokeFinishActivity(activity)) {
					activity.finish();
				}
			}
		}
	}

	/**
	 * Reads the activity's token, result code and result data by reflection and passes them to
	 * finishActivity on the activity manager object. From SDK 21 the four-parameter form with a
	 * trailing false is used; below that, the three-parameter form. Any Throwable is logged and
	 * becomes false, which makes callers fall back to Activity.finish().
	 */
	private static boolean invokeFinishActivity(Activity activity) {
		try {
			if (activityManagerProxy == null) {
				activityManagerProxy = ActivityManagerAccess.getActivityManager();
			}
			Object token = ReflectUtils.getFieldValue(activity, "mToken");
			Object code = ReflectUtils.getFieldValue(activity, "mResultCode");
			Object data = ReflectUtils.getFieldValue(activity, "mResultData");
			if (Build.VERSION.SDK_INT >= 21) {
				return (boolean) MiniUserManagerInvoker.invokeMethod(activityManagerProxy, "finishActivity"
						, new Class[]{IBinder.class, int.class, Intent.class, boolean.class}, new Object[]{token, code, data, false});
			} else {
				return (boolean) MiniUserManagerInvoker.invokeMethod(activityManagerProxy, "finishActivity"
						, new Class[]{IBinder.class, int.class, Intent.class}
						, new Object[]{token, code, data});
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

}
