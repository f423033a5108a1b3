package com.qihoo.magic.ui;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

/**
 * Web view for the app's own pages. A URL of the form "page#####css/asset.css" loads the page and
 * links the named asset stylesheet into it as it loads.
 */
public class SafeWebView extends WebView {
    private static final String STYLE_MARK = "#####";
    private String styleAsset;

    public SafeWebView(Context context) {
        super(context);
    }

    @Override
    public void loadUrl(String url) {
        styleAsset = null;
        int mark = url != null ? url.indexOf(STYLE_MARK) : -1;
        if (mark >= 0) {
            styleAsset = url.substring(mark + STYLE_MARK.length());
            url = url.substring(0, mark);
        }
        super.loadUrl(url);
    }

    /** Called while the page loads and when its title arrives; links the stylesheet once. */
    public void onPageUpdated(WebView view) {
        if (!TextUtils.isEmpty(styleAsset)) {
            view.evaluateJavascript("(function(){if(!document.head||document.getElementById('safe_style'))return;"
                    + "var l=document.createElement('link');l.id='safe_style';l.rel='stylesheet';"
                    + "l.href='file:///android_asset/" + styleAsset + "';document.head.appendChild(l);})()", null);
        }
    }

    /** The pages shown here use no prompt protocol: every prompt goes to the default handling. */
    public boolean handleJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return false;
    }
}
