/*
 * Shows a news page in the inherited browser, opening the URL and title held by NewsSrcManager. A
 * back press first walks the web history, and only when no history remains does it pass control to
 * the BackListener.
 */
package magic;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.magic.BrowserFragment;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.xposek.R;

/**
 * 新闻网页界面
 */
public class NewsWebViewFragment extends BrowserFragment {
    private static final String TAG = ReleaseConfig.forceInternational ? "NewsWebViewFragment" : NewsWebViewFragment.class.getSimpleName();
    private BackListener listener;

    public interface BackListener {
        void onBack();
    }

    public void setListener(BackListener listener) {
        this.listener = listener;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stores into the inherited rootView, which initWebView uses, so initWebView must run
        // after this method.
        rootView = inflater.inflate(R.layout.fragment_news_webview_page, container, false);
        return rootView;
    }

    public boolean initWebView() {
        rootView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBack();
                }
            }
        });

        // Returns whatever openPage reports for the current source URL and title.
        return super.openPage(NewsSrcManager.getInstance().getSourceUrl(),
                NewsSrcManager.getInstance().getTitle());
    }

    @Override
    public boolean onBackPressed() {
        // A failure while going back is logged only when forceInternational is set, and the press
        // is still consumed.
        try {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else if (listener != null) {
                listener.onBack();
            }
        } catch (Exception e) {
            if (ReleaseConfig.forceInternational) {
                Log.e(TAG, "onBackPressed: ", e);
            }
        }
        return true;
    }
}
