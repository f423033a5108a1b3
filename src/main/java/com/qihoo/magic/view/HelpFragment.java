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
 * (the lottery page), with the app's JS bridge "droidplugin_app".
 */
public class HelpFragment extends Fragment {
    private static final String HELP_URL = "file:///android_asset/help/help.html";

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(inflater.getContext()), "droidplugin_app");
        Bundle args = getArguments();
        webView.loadUrl(args != null && args.getString("URL") != null ? args.getString("URL") : HELP_URL);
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
