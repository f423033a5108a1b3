/*
 * Shows a web page in a SafeWebView with a title bar, a progress bar and a JavaScript bridge. The
 * intent supplies the url, an optional title and the "enabled" flag, which sends link clicks to an
 * external app. Back steps through the page history and, once the history is empty, releases the
 * WebView and finishes.
 */
package com.qihoo.magic.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.magic.ui.SafeWebView;
import com.qihoo.magic.xposek.R;

import magic.TrackedActivity;
import magic.WebAppInterface;

public class CommonWebViewActivity extends TrackedActivity implements View.OnClickListener {
	private String title;
	private ProgressBar progressBar;
	private SafeWebView webView;
	private TextView titleView;
	private boolean externalBrowser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_webview);
		findViewById(R.id.set_back).setOnClickListener(this);
        progressBar = (ProgressBar)findViewById(R.id.loading_progress);
		RelativeLayout container = (RelativeLayout)findViewById(R.id.web_view_container);
		// The WebView is created in code and added to web_view_container; releaseWebView later
		// removes it from that same parent.
		webView = new SafeWebView(getApplicationContext());
		webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach WebAppInterface under the name "droidplugin_app".
		webView.addJavascriptInterface(new WebAppInterface(this), "droidplugin_app");
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.setWebViewClient(new PageWebViewClient(this));
        webView.setWebChromeClient(new ProgressChromeClient());
		container.addView(webView);
        title = getIntent().getStringExtra("title");
        // When true, every navigation inside the page opens through an ACTION_VIEW intent instead
        // of loading here.
        externalBrowser = getIntent().getBooleanExtra("enabled", false);
		titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
		loadUrl(getIntent().getStringExtra("url"));
	}

    @Override
    public void onBackPressed() {
        goBackOrFinish();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_back :
			goBackOrFinish();
			break;
		default :
			break;
		}
	}


	/**
	 * Nulls the field once done, so the second call from onDestroy after goBackOrFinish does
	 * nothing.
	 */
	public void releaseWebView() {
		if (webView != null) {
			webView.removeAllViews();
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.setTag(null);
			webView.clearHistory();
			webView.destroy();
			webView = null;
		}
	}

	public void loadUrl(String url) {
		// The bar is reset here and hidden only in onPageFinished.
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
        webView.loadUrl(url);
	}

    private void goBackOrFinish() {
        if (shouldExitOnBack()) {
            releaseWebView();
            finish();
        }
    }

	/**
	 * Has a side effect: when there is history, it navigates back and reports false.
	 */
	public boolean shouldExitOnBack() {
		if (webView.canGoBack()) {
			webView.goBack();
			return false;
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		releaseWebView();
		super.onDestroy();
	}

	class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView webview, int progress) {
			try {
				if (webview instanceof SafeWebView) {
					((SafeWebView) webview).onPageUpdated(webview);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onProgressChanged(webview, progress);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			try {
				if (view instanceof SafeWebView) {
					// A prompt the SafeWebView handles is consumed; any other prompt falls through
					// to the default handling.
					boolean succeeded = ((SafeWebView) view).handleJsPrompt(view, url, message, defaultValue, result);
					if (succeeded) {
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onReceivedTitle(WebView webview, String title) {
			try {
				if (webview instanceof SafeWebView) {
					((SafeWebView) webview).onPageUpdated(webview);
					// A page title is shown only when the intent gave no title.
					if (TextUtils.isEmpty(CommonWebViewActivity.this.title)) {
						CommonWebViewActivity.this.titleView.setText(title);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	final class PageWebViewClient extends WebViewClient {
		PageWebViewClient(Context context) {
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView webview, String url) {
			if (externalBrowser) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else {
				webview.loadUrl(url);
			}
			// Always returns true, so the WebView never loads a URL on its own; this method
			// chooses where it goes.
			return true;
		}

		@Override
		public final void onPageStarted(WebView webview, String s, Bitmap bitmap) {
		}

		@Override
		public final void onPageFinished(WebView webview, String s) {
            progressBar.setVisibility(View.GONE);
		}
	}
}
