package magic;

import android.graphics.Bitmap;

/** An own (non third-party) splash ad: its image, how long it shows and its skip button. */
public class AdItem {
    public Bitmap bitmap;
    public long showDuration;
    public String skipText;
    public long skipDuration;
}
