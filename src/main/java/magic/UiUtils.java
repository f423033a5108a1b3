/*
 * Provides independent UI helpers: dp conversion, window view removal that tolerates failures,
 * drawable and bitmap conversion, a pressed-state icon, a byte-size formatter and short error
 * toasts. createPressedStateDrawable builds on drawableToBitmap. sizeUnits is the only shared
 * state, and only formatFileSize reads it.
 */
package magic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.qihoo.magic.xposek.R;

import java.io.ByteArrayOutputStream;

/**
 * UI相关的通用工具类
 */
public class UiUtils {

    /**
     * Units step by powers of 1024; formatFileSize never picks an index past the last entry.
     */
    private static String[] sizeUnits = new String[]{"B", "KB", "MB", "GB", "TB", "PB"};

    /**
     * 从dp单位转化为px单位
     *
     * @param context 上下文环境
     * @param dp      dp值
     * @return 与dp对应的px值
     */
    public static int dpToPx(@NonNull Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel; for example, 3
        // dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 从窗口管理器移除指定视图
     */
    public static void removeViewFromWindow(@NonNull Context context, @Nullable View view) {
        if (view != null) {
            try {
                // "window" is the window service name. Any failure, such as removing a view that
                // is not attached, is swallowed.
                final WindowManager wm = (WindowManager) context.getSystemService("window");
                wm.removeView(view);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * 从窗口管理器移除指定视图
     */
    public static void removeViewFromManager(@NonNull WindowManager wm, @Nullable View view) {
        if (view != null) {
            try {
                wm.removeView(view);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Drawable转Bitmap
     */
    @Nullable
    public static Bitmap drawableToBitmap(@NonNull Drawable drawable) {
        Bitmap bitmap;
        // A BitmapDrawable's own bitmap is returned as is rather than copied, so the caller shares
        // it with the drawable.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        // A drawable without an intrinsic size, which reports -1 or 0, is drawn into a 1x1 bitmap.
        // setBounds changes the drawable's own bounds as a side effect.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 自动调整文件大小单位
     *
     * @param size 空间大小，单位byte
     * @return 适当的单位：B,KB,MB,GB,TB,PB
     */
    public static String formatFileSize(long size) {
        int index = 0;
        long times = size;
        // Division continues only while the quotient is above 1, so a unit is used only from 2 of
        // that unit upward. For example, 1536 stays "1536.00 B", while 3145728 goes to 3072 and
        // then 3, giving "3.00 MB". Negative sizes stay in B.
        while (times / 1024 > 1 && index < sizeUnits.length - 1) {
            times = times / 1024;
            index++;
        }
        return String.format("%4.2f %s", (float) (size / Math.pow(1024, index)), sizeUnits[index]);
    }

    /**
     * 生成按压时透明度降低的图标Drawable
     */
    public static Drawable createPressedStateDrawable(Drawable original) {
        BitmapDrawable pressedDrawable = new BitmapDrawable(null, drawableToBitmap(original));
        // 128 out of 255 gives the half transparency.
        pressedDrawable.setAlpha(128);// 50%

        StateListDrawable sld = new StateListDrawable();
        // StateListDrawable picks the first matching state set, and the empty set matches every
        // state, so the pressed entry must be added first.
        sld.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        sld.addState(new int[0], original);
        return sld;
    }

    /**
     * 将Bitmap转为PNG格式的byte数组
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        byte[] bytes = null;
        // A null bitmap returns null. PNG is lossless, so the quality argument of 100 has no
        // effect.
        if (bitmap != null) {
            ByteArrayOutputStream os = null;
            try {
                os = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                bytes = os.toByteArray();
            } finally {
                FileUtils.closeQuietly(os);
            }
        }
        return bytes;
    }

    /**
     * 显示“网络出错，请检查网络连接” Toast
     */
    public static void showNetworkErrorToast(Context context) {
        // The message comes from a string resource, so it follows the current locale.
        Toast.makeText(context, R.string.check_network_connection, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示“未知错误” Toast
     */
    public static void showUnknownErrorToast(Context context) {
        Toast.makeText(context, R.string.unknow_err, Toast.LENGTH_SHORT).show();
    }
}
