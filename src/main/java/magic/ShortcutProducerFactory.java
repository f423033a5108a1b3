package magic;

import android.content.Context;

/**
 * Hands out the launcher-shortcut producer (which picks the broadcast or the pinned-shortcut way
 * by API level).
 */
public class ShortcutProducerFactory {

    public static ShortcutProducer createProducer(Context context) {
        return new ShortcutProducer(context);
    }
}
