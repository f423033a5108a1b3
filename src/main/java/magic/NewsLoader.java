package magic;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.qihoo360.newssdk.exportui.NewsEmbedListView;

/** The charge screen's feed (1 news, 2 ads) from the news SDK, handed over on the main thread. */
public class NewsLoader {

    public static void loadNews(final Context context, final int screenType, final ViewLoader.LoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NewsEmbedListView view = new NewsEmbedListView(context);
                view.callOnCreate();
                Bundle bundle = new Bundle();
                bundle.putInt("extra_key_scene", 6517);
                bundle.putInt("extra_key_subscene", screenType);
                bundle.putInt("extra_key_scene_theme", 0);
                bundle.putString("extra_key_channel", "youlike");
                view.manualStart(bundle);
                callback.onViewLoaded(view);
            }
        });
    }
}
