/*
 * Answers questions about the running device: static checks match build properties against
 * product, model and brand strings, and an SDK level test covers Lollipop. The screen helpers go
 * through the application context's window manager and choose Display.getSize or the deprecated
 * per-axis getters by API level. The status bar height comes from the system resource table, with
 * a fixed dp fallback.
 */
package magic;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class DeviceUtils {

	/**
	 * Build values are read and lowercased once at class load, so each check below compares
	 * against lowercase literals however the vendor cased them.
	 */
	private final static int sdkVersion = Build.VERSION.SDK_INT;
	private final static String product = Build.PRODUCT.toLowerCase();
	private final static String model = Build.MODEL.toLowerCase();
	private final static String manufacturer = Build.MANUFACTURER.toLowerCase();
	private final static String host = Build.HOST.toLowerCase();
	private final static String display = Build.DISPLAY.toLowerCase();
	private final static String fingerprint = Build.FINGERPRINT.toLowerCase();
	private final static String brand = Build.BRAND.toLowerCase();

	public static boolean isMeizuM9() {
		return product.contains("meizu_m9") && model.contains("m9");
	}

	public static boolean isMeizuMx() {
		return product.contains("meizu_mx");
	}

	public static boolean isMx5() {
		return product.contains("mx5");
	}

	public static boolean isSamsung() {
		return brand.equals("samsung") || manufacturer.equals("samsung");
	}

	public static boolean isLollipopOrLater() {
		return sdkVersion >= android.os.Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Return display width
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Context context) {
		int width;
		if (context != null) {
			// The local display here hides the static display field for the rest of this method.
			WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Display.getSize exists from HONEYCOMB_MR2 on; below that level, or when no default
			// display is returned, the width comes from the deprecated getWidth call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && display != null) {
				Point point = new Point();
				display.getSize(point);
				width = point.x;
			} else {
				width = wm.getDefaultDisplay().getWidth();
			}
		} else {
			// A null context is rejected with an unchecked exception instead of returning a width.
			throw new RuntimeException("context can not be null when getScreenWidth(...)");
		}
		return width;
	}

	/**
	 * Get display height
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Context context) {
		int height;
		if (context != null) {
			WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Same API split as getScreenWidth, reading y instead of x.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && display != null) {
				Point point = new Point();
				display.getSize(point);
				height = point.y;
			} else {
				height = wm.getDefaultDisplay().getHeight();
			}
		} else {
			throw new RuntimeException("context can not be null when getScreenHeight(...)");
		}
		return height;
	}

	/**
	 * Get status height
	 */
	public static int getStatusBarHeight(Context context) {
		int height;
		try {
			// Looks up the framework dimen status_bar_height by name; any throwable, or a size of
			// zero or less, falls back to 25 dp converted to pixels by UiUtils.dpToPx.
			height = Resources.getSystem().getDimensionPixelSize(Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"));
		} catch (Throwable t) {
			height = UiUtils.dpToPx(context, 25f);
		}
		if (height <= 0) {
			height = UiUtils.dpToPx(context, 25f);
		}
		return height;
	}
}
