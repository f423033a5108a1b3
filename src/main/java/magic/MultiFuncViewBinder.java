/*
 * inflateView creates the card view with a default icon and caption. bindItem later sets the
 * section label by card type, then the icon and the name.
 */
package magic;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

public class MultiFuncViewBinder {

    public static View inflateView(LayoutInflater inflater, ViewGroup container) {
        View layout = inflater.inflate(R.layout.apull_ad_page, container, false);

        ImageView icon = (ImageView) layout.findViewById(R.id.app_icon);
        TextView title = (TextView) layout.findViewById(R.id.app_name);

        icon.setImageResource(R.drawable.one_follow_default_icon);
        title.setText(R.string.one_key_focus);

        return layout;
    }

    /**
     * Cards of types other than 1 and 2 keep whatever label the view already shows.
     */
    public static void bindItem(View layout, MultiFuncItem itemData) {
        if (itemData.getType() == 1) {
            bindTitle(layout, R.string.official_account);
        } else if (itemData.getType() == 2) {
            bindTitle(layout, R.string.recommend);
        }
        bindIcon(layout, itemData);
        bindName(layout, itemData);
    }

    private static void bindIcon(View v, MultiFuncItem item) {
        Bitmap bitmap = item.getIcon();
        ImageView iv = (ImageView) v.findViewById(R.id.app_icon);
        // A null bitmap, as when the icon file hasn't been downloaded yet, resets the view to the
        // default icon, so a reused view doesn't keep an old picture.
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        } else {
            iv.setImageResource(R.drawable.one_follow_default_icon);
        }
    }

    private static void bindName(View v, MultiFuncItem item) {
        TextView title = (TextView) v.findViewById(R.id.app_name);
        title.setText(item.getTitle());
    }

    private static void bindTitle(View v, int resid) {
        // The label goes into the view with id img_bg, which this layout must define as a TextView
        // or the cast fails.
        TextView title = (TextView) v.findViewById(R.id.img_bg);
        title.setText(resid);
    }
}
