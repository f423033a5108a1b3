package com.qihoo.magic;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

/**
 * The browser page inside a pager tab. The subclass inflates rootView, which holds the web view
 * container webView1, the title tv_title and the progress bar progressBar1 (as BrowserActivity's
 * layout does).
 */
public class BrowserFragment extends MainActivity.TabFragment {
    protected View rootView;
    protected WebView webView;
    private String loadedUrl;

    /**
     * Builds the web view into rootView on the first call and loads url; a later call with the
     * same url keeps the page. False when there is no url or no web view.
     */
    public boolean openPage(String url, String title) {
        if (TextUtils.isEmpty(url) || rootView == null) {
            return false;
        }
        final TextView titleView = (TextView) rootView.findViewById(R.id.tv_title);
        if (titleView != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (webView == null) {
            ViewGroup container = (ViewGroup) rootView.findViewById(R.id.webView1);
            if (container == null) {
                return false;
            }
            try {
                webView = new WebView(getActivity());
            } catch (Throwable e) {
                return false;
            }
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
            final boolean hasTitle = !TextUtils.isEmpty(title);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (progressBar != null) {
                        progressBar.setProgress(newProgress);
                        progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String pageTitle) {
                    if (titleView != null && !hasTitle) {
                        titleView.setText(pageTitle);
                    }
                }
            });
            container.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        }
        if (!url.equals(loadedUrl)) {
            loadedUrl = url;
            webView.loadUrl(url);
        }
        return true;
    }

    /** Steps back in the page history when there is one. */
    @Override
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
            loadedUrl = null;
        }
        super.onDestroyView();
    }
}
