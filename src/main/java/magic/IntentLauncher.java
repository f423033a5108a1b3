package magic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.qihoo.magic.BrowserActivity;

/**
 * Opens a promotion target: http(s) in the app's browser, "intent:" URIs as the intent they
 * describe, anything else with ACTION_VIEW.
 */
public class IntentLauncher {

    public static void launch(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        String scheme = uri.getScheme();
        Intent intent;
        try {
            if ("http".equals(scheme) || "https".equals(scheme)) {
                intent = new Intent(context, BrowserActivity.class).setData(uri);
            } else if ("intent".equals(scheme)) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
