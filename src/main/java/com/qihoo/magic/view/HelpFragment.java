package com.qihoo.magic.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import magic.WebAppInterface;

/**
 * The help page, bundled as an asset and shown in a web view; argument "URL" shows another page
 * (the lottery page), with the app's JS bridge "droidplugin_app" for pages on the host it opened.
 */
public class HelpFragment extends Fragment {
    private static final String HELP_URL = "file:///android_asset/help/help.html";

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        Bundle args = getArguments();
        final String url = args != null && args.getString("URL") != null ? args.getString("URL") : HELP_URL;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
                // A page on another host than the one opened loads without the bridge.
                if (WebAppInterface.isOnHostOf(url, pageUrl)) {
                    view.addJavascriptInterface(new WebAppInterface(view.getContext()), "droidplugin_app");
                } else {
                    view.removeJavascriptInterface("droidplugin_app");
                }
                return false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(inflater.getContext()), "droidplugin_app");
        webView.loadUrl(url);
        return webView;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    /** Goes back in the page history when it can (false); true when the screen should close. */
    public boolean shouldExitOnBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return false;
        }
        return true;
    }
}
