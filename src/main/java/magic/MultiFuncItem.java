/*
 * Wraps one BenefitData as list item type 4, copying its name, payload and type. It decodes the
 * icon from the OfficialAccount folder, where MultiFuncConfigLoader saves icons under their MD5.
 */
package magic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.dralerio.helper.Log;

import java.io.File;

public class MultiFuncItem extends ListItem {
    private String title;
    private Object data;
    private Bitmap icon;
    private int type;

    public MultiFuncItem(BenefitData itemData) {
        this.title = itemData.getName();
        this.data = itemData.getData();
        this.type = itemData.getType();

        String icon = itemData.getIconMd5();
        loadIcon(icon);
    }

    /**
     * iconName is the card's icon MD5. If the file isn't there yet, because the download runs in
     * the background, icon stays null and the binder falls back to the default drawable.
     */
    public void loadIcon(String iconName) {
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/360docker/OfficialAccount/";
        File dir = new File(rootPath);
        File f = new File(dir, iconName);
        Log.d("MultiFuncItem", "icon path:" + f.getAbsolutePath());
        if (f.exists()) {
            try {
                this.icon = BitmapFactory.decodeFile(f.getAbsolutePath());
            } catch (Exception e) {
                Log.e("MultiFuncItem", "", e);
            }
        } else {
            Log.d("MultiFuncItem", "file not exist");
        }
    }

    @Override
    public int getItemType() {
        return 4;
    }

    public String getTitle() {
        return title;
    }

    public Object getData() {
        return data;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public int getType() {
        return type;
    }
}
