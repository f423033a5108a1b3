package magic;

import android.content.Context;
import android.graphics.Typeface;

/** The charge screen's fonts: a light face for the clocks, a thin one for the battery level. */
public class FontProvider {

    public static Typeface getPrimaryTypeface(Context context) {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    public static Typeface getSecondaryTypeface(Context context) {
        return Typeface.create("sans-serif-thin", Typeface.NORMAL);
    }
}
