/*
 * Builds one list entry for an installed package. It asks the package manager for the icon and
 * label, wraps the icon in a rounded-corner drawable, and copies the version name and code from
 * the given PackageInfo. The three-argument constructor passes 0 for both radius and stroke width.
 */
package magic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.qihoo.magic.view.RoundCornerHelper;

public class AppEntry extends AppItem {

    public String category;
    public PackageInfo packageInfo;
    public Drawable icon;
    public CharSequence label;
    public String versionName;
    public int versionCode;
    public boolean checked = false;

    public AppEntry(Context context, PackageInfo packageInfo, String category, int radius, int strokeWidth) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        try {
            icon = pm.getApplicationIcon(packageInfo.applicationInfo);
        } catch (Exception e) {
            icon = pm.getDefaultActivityIcon();
        }
        Bitmap src = UiUtils.drawableToBitmap(icon);
        RoundCornerHelper helper = new RoundCornerHelper(src, radius, strokeWidth);
        // The radius argument goes to the helper's constructor, and the corner radius is then set
        // to 10 dp converted to pixels.
        helper.setCornerRadius(UiUtils.dpToPx(context, 10.0F));
        icon = helper;
        label = pm.getApplicationLabel(packageInfo.applicationInfo);

        versionName = packageInfo.versionName;
        versionCode = packageInfo.versionCode;

        this.category = category;
        this.packageInfo = packageInfo;
    }

    public AppEntry(Context context, PackageInfo packageInfo, String category) {
        this(context, packageInfo, category, 0, 0);
    }

    @Override
    public int getItemType() {
        // Every entry of this class reports item type 1.
        return 1;
    }
}
