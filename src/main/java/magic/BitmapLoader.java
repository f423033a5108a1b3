package magic;

import android.graphics.Bitmap;

/**
 * Loads a bitmap for the given URL string.
 */
public interface BitmapLoader {

    /**
     * 加载一个图片
     *
     * @param url 图片地址
     * @return Bitmap
     */
    Bitmap loadBitmap(String url);
}
