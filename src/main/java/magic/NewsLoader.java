package magic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo360.newssdk.exportui.NewsEmbedListView;

/** The charge screen's feed (1 news, 2 ads) from the news SDK, handed over on the main thread. */
public class NewsLoader {

    public static void loadNews(final Context context, int screenType, final ViewLoader.LoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NewsEmbedListView view = new NewsEmbedListView(context);
                view.callOnCreate();
                callback.onViewLoaded(view);
            }
        });
    }
}
