/*
 * Shows a web page inside the app and handles file uploads and downloads for it. onCreate reads
 * the URL, title and button options from the launching intent, builds the WebView, binds
 * FileDownloadService, then posts message 1 so setupWebView installs the clients and loads the
 * page. WebView and service callbacks reach the UI only as numbered handler messages, and
 * handleMessage drops them once the activity is finishing. File-chooser callbacks wait in fields
 * until onActivityResult resolves the picked or photographed file to a path. Confirmed downloads
 * go to the service and are tracked in downloadingFiles until onDownloadStatus clears them.
 */
package com.qihoo.magic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.joingrop.JoinQ;
import com.qihoo.magic.service.FileDownloadService;
import com.qihoo360.newssdk.R;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import magic.ConfirmDialog;
import magic.WebAppInterface;

public class BrowserActivity extends Activity implements FileDownloadService.DownloadCallback {
    private static final String TAG = "BrowserActivity";
    /**
     * Pending callback from the older openFileChooser entry point, which takes a single Uri.
     * onActivityResult hands it a value once and then sets it to null.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback from onShowFileChooser, which takes an array of Uris. Like uploadMessage,
     * it gets one value and is then cleared.
     */
    private ValueCallback<Uri[]> uploadMessageArray;
    private TextView titleView = null;
    private ProgressBar progressBar = null;
    private WebView webView = null;
    /**
     * Page given as the intent's data. It stays null if the intent has no data or the data is not
     * a valid URL, and setupWebView then loads nothing.
     */
    private URL url = null;
    /**
     * From the "handle_back_button" extra. When true, the on-screen back arrow steps back through
     * page history before it closes the activity. The hardware back key does this whatever the
     * value.
     */
    private boolean handleBackButton = false;
    /**
     * Title shown in the bar. Once it is non-empty, handler messages 3 and 4 no longer change it,
     * so an intent title beats a page title and a page title beats the app name.
     */
    private String title = null;
    /**
     * Set only when the asynchronous bind completes, so it can still be null after
     * bindDownloadService returns. A download confirmed in that window is not sent.
     */
    private FileDownloadService downloadService = null;
    /**
     * Records that bindService was called, so unbindDownloadService unbinds at most once.
     */
    private boolean serviceBound = false;
    /**
     * Output file of the camera intent offered with the last image chooser. onActivityResult uses
     * it when the result carries no data Uri, and always clears it.
     */
    private Uri cameraImageUri = null;
    /**
     * Maps a download URL to the absolute path it is being saved to. It is used to refuse a second
     * request for the same URL. Each access is synchronized on the map.
     */
    private Map<String, String> downloadingFiles = new HashMap();
    /**
     * Keeps downloadService in step with the binding: it is set from the service's binder on
     * connect and set back to null on disconnect.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            BrowserActivity.this.downloadService = ((FileDownloadService.DownloadBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            BrowserActivity.this.downloadService = null;
        }
    };
    // UI updates posted from the WebView callbacks and the download service
    private Handler handler = new Handler() {
        // Routes messages by msg.what: 1 sets up the WebView, 2 updates progress, 3 ends a page
        // load, 4 offers a page title, 5 asks to download a URL from the WebView, and 6 asks to
        // download a URL reported by the service. Each case catches its own exceptions, so one bad
        // message cannot stop later ones.
        @Override
        public void handleMessage(Message msg) {
            // Messages can arrive after finish() has been called. Ignoring them then keeps views
            // and dialogs from being touched on a closing activity.
            if (BrowserActivity.this.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    BrowserActivity.this.setupWebView();
                    break;
                case 2:
                    try {
                        if (BrowserActivity.this.progressBar != null) {
                            int progress = msg.arg1;
                            // Progress 100 hides the bar. Any lower value shows it again if it was
                            // hidden, so a new navigation after a finished load brings the bar
                            // back.
                            if (progress == 100) {
                                BrowserActivity.this.progressBar.setVisibility(View.GONE);
                            } else {
                                if (BrowserActivity.this.progressBar.getVisibility() == View.GONE) {
                                    BrowserActivity.this.progressBar.setVisibility(View.VISIBLE);
                                }
                                BrowserActivity.this.progressBar.setProgress(progress);
                            }
                            break;
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        Log.e(BrowserActivity.TAG, e + "");
                        break;
                    }
                // Page finished: the bar is hidden even if progress never reached 100. The app
                // name becomes the title only when neither the intent nor the page supplied one.
                case 3:
                    try {
                        if (BrowserActivity.this.progressBar != null) {
                            BrowserActivity.this.progressBar.setVisibility(View.GONE);
                        }
                        if (TextUtils.isEmpty(BrowserActivity.this.title)) {
                            BrowserActivity.this.title = BrowserActivity.this.getString(R.string.app_name);
                            BrowserActivity.this.titleView.setText(BrowserActivity.this.title);
                            break;
                        }
                    } catch (Exception e2) {
                        Log.e(BrowserActivity.TAG, e2 + "");
                        break;
                    }
                    break;
                case 4:
                    try {
                        String title = (String) msg.obj;
                        // An empty incoming title is skipped, and so is any title once one is set.
                        // For example, intent title "Help" keeps "Help" even when the page reports
                        // "Index".
                        if (!TextUtils.isEmpty(BrowserActivity.this.title) || TextUtils.isEmpty(title)) {
                            break;
                        } else {
                            BrowserActivity.this.title = title;
                            BrowserActivity.this.titleView.setText(title);
                            break;
                        }
                    } catch (Exception e3) {
                        Log.e(BrowserActivity.TAG, e3 + "");
                        break;
                    }
                // Sent by the download listener and by a long press on an image, with arg1 set to
                // -1 because no size is known there.
                case 5:
                    try {
                        int size = msg.arg1;
                        String url = (String) msg.obj;
                        if (url != null) {
                            BrowserActivity.this.startDownload(url, size);
                            break;
                        }
                    } catch (Exception e4) {
                        Log.e(BrowserActivity.TAG, e4 + "");
                        break;
                    }
                    break;
                // Sent by sendDownloadMessage. The payload is {url, Long size}, and anything
                // shorter or with an empty URL is ignored.
                case 6:
                    try {
                        Object[] obj = (Object[]) msg.obj;
                        if (obj != null && obj.length >= 2) {
                            String url2 = (String) obj[0];
                            if (!TextUtils.isEmpty(url2)) {
                                BrowserActivity.this.startDownload(url2, ((Long) obj[1]).longValue());
                                break;
                            }
                        }
                    } catch (Exception e5) {
                        Log.e(BrowserActivity.TAG, e5 + "");
                        break;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate. What JoinQ.Dialog does is not shown here.
        JoinQ.Dialog(this);

        super.onCreate(savedInstanceState);

        getWindow().setFormat(-3);
        try {
            // Build.VERSION.SDK is the release number as a string. A parse failure is only logged,
            // and the window flag is simply not set.
            if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
                getWindow().setFlags(16777216, 16777216);
            }
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
        setContentView(com.qihoo.magic.xposek.R.layout.activity_browser);
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // If the intent has no data, getData() returns null and the toString call throws.
                // The exception is caught, so url stays null and no page loads.
                this.url = new URL(intent.getData().toString());
            } catch (Exception e2) {
                Log.e(TAG, e2 + "");
            }
            this.handleBackButton = intent.getBooleanExtra("handle_back_button", false);
        }
        this.titleView = (TextView) findViewById(com.qihoo.magic.xposek.R.id.tv_title);
        if (intent != null) {
            String tmpTitle = intent.getStringExtra("title_name");
            if (!TextUtils.isEmpty(tmpTitle)) {
                this.title = tmpTitle;
                this.titleView.setText(tmpTitle);
            }
        }
        findViewById(com.qihoo.magic.xposek.R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BrowserActivity.this.handleBackButton) {
                    BrowserActivity.this.finish();
                    return;
                }
                try {
                    // With handle_back_button set, the arrow goes back while there is page history
                    // and finishes on the first page. Without it, the arrow always finishes at
                    // once.
                    if (BrowserActivity.this.webView != null && BrowserActivity.this.webView.canGoBack()) {
                        BrowserActivity.this.webView.goBack();
                    } else {
                        BrowserActivity.this.finish();
                    }
                } catch (Exception e) {
                    Log.e(BrowserActivity.TAG, e + "");
                }
            }
        });
        // The "display_download_button" extra shows a button that returns the launching intent to
        // the caller with result code -1 and closes. Nothing is downloaded here.
        if (intent != null && intent.getBooleanExtra("display_download_button", false)) {
            findViewById(com.qihoo.magic.xposek.R.id.rl_download).setVisibility(View.VISIBLE);
            findViewById(com.qihoo.magic.xposek.R.id.btn_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BrowserActivity.this.setResult(-1, intent);
                    BrowserActivity.this.finish();
                }
            });
        }
        ViewGroup webViewContainer = (ViewGroup) findViewById(com.qihoo.magic.xposek.R.id.webView1);
        try {
            // Creating the WebView can throw, for example when the WebView engine cannot start, so
            // Throwable is caught. The page is then handed to another app with a VIEW intent, and
            // this activity finishes without setting anything else up.
            this.webView = new WebView(this, null);
        } catch (Throwable e3) {
            Log.e(TAG, e3 + "");
            if (intent != null) {
                try {
                    if (intent.getData() != null) {
                        Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(intent.getData().toString()));
                        startActivity(browserIntent);
                    }
                } catch (Exception e4) {
                    Log.e(TAG, e4 + "");
                }
            }
            finish();
            return;
        }
        webViewContainer.addView(this.webView, new FrameLayout.LayoutParams(-1, -1));
        this.progressBar = (ProgressBar) findViewById(com.qihoo.magic.xposek.R.id.progressBar1);
        this.progressBar.setMax(100);
        this.progressBar.setProgressDrawable(getResources().getDrawable(com.qihoo.magic.xposek.R.drawable.color_browser_progressbar));
        // Binding begins here but completes later through serviceConnection. Downloads confirmed
        // before then are not sent.
        bindDownloadService();
        // Setup is posted with a 10 ms delay instead of being called here, so it runs on a later
        // turn of the message loop, after onCreate has returned.
        this.handler.sendEmptyMessageDelayed(1, 10L);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always steps back through page history while there is history, whatever
        // handle_back_button says. On the first page it falls through to the default, which
        // finishes the activity.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        try {
            if (this.webView != null && this.webView.canGoBack()) {
                this.webView.goBack();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            Log.e(TAG, e + "");
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (this.handler != null) {
                // Dropping queued messages keeps progress, title or download messages from running
                // after destroy.
                this.handler.removeCallbacksAndMessages(null);
            }
            if (this.webView != null) {
                // The WebView is hidden now and destroyed later, after the zoom-controls timeout.
                // The delay is posted on a new main-looper handler, because the messages of
                // this.handler were just cleared.
                this.webView.getSettings().setBuiltInZoomControls(true);
                this.webView.setVisibility(View.GONE);
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BrowserActivity.this.webView.destroy();
                    }
                }, ViewConfiguration.getZoomControlsTimeout());
            }
            unbindDownloadService();
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
        super.onDestroy();
    }

    /**
     * Installs the page clients, download and long-press hooks, settings and the JavaScript
     * bridge, then loads url. It runs from handler message 1, after onCreate has attached the
     * WebView. Any exception is logged, which can leave the WebView partly configured.
     */
    private void setupWebView() {
        try {
            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A page on another host than the one opened loads without the bridge.
                    if (WebAppInterface.isOnHostOf(BrowserActivity.this.url != null ? BrowserActivity.this.url.toString() : null, url)) {
                        view.addJavascriptInterface(new WebAppInterface(BrowserActivity.this), "droidplugin_app");
                    } else {
                        view.removeJavascriptInterface("droidplugin_app");
                    }
                    // Returning false lets the WebView load the new URL itself. The override only
                    // decides whether the bridge is present.
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    BrowserActivity.this.handler.sendEmptyMessage(3);
                }
            });
            this.webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // Progress goes in arg1, which message 2 reads. arg2 carries the same value
                    // and is not read.
                    BrowserActivity.this.handler.sendMessage(BrowserActivity.this.handler.obtainMessage(2, newProgress, newProgress));
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    BrowserActivity.this.handler.sendMessage(BrowserActivity.this.handler.obtainMessage(4, title));
                }

                @Override
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    BrowserActivity.this.uploadMessage = uploadMsg;
                    BrowserActivity.this.startFileChooser(null, acceptType);
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    String acceptType = "";
                    try {
                        if (fileChooserParams != null) {
                            String[] acceptTypes = fileChooserParams.getAcceptTypes();
                            if (acceptTypes != null) {
                                for (int i = 0; i < acceptTypes.length; i++) {
                                    if (!TextUtils.isEmpty(acceptTypes[i])) {
                                        acceptType = acceptType + acceptTypes[i] + ";";
                                    }
                                }
                            }
                            if (acceptType.length() > 0) {
                                acceptType = acceptType.substring(0, acceptType.length() - 1);
                            }
                            BrowserActivity.this.uploadMessageArray = filePathCallback;
                            BrowserActivity.this.startFileChooser(fileChooserParams.createIntent(), acceptType);
                        } else {
                            // When there are no params, the callback is not stored, so
                            // onActivityResult never answers this request.
                            BrowserActivity.this.startFileChooser((Intent) null, (String) null);
                        }
                        // Returning true claims the request, which means the stored callback must
                        // later get a value from onActivityResult. On an exception, false returns
                        // it to the WebView.
                        return true;
                    } catch (Exception e) {
                        Log.e(BrowserActivity.TAG, e + "");
                        return false;
                    }
                }
            });
            this.webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // The size, type and disposition from the WebView are not passed on. The URL
                    // goes through message 5 with size -1, so a duplicate check and a dialog come
                    // before any download.
                    BrowserActivity.this.handler.sendMessage(BrowserActivity.this.handler.obtainMessage(5, -1, -1, url));
                }
            });
            this.webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        WebView.HitTestResult result = BrowserActivity.this.webView.getHitTestResult();
                        if (result != null) {
                            // Only hit-test types 5 and 8 with a non-empty URL in getExtra() start
                            // a download prompt. Returning true consumes the long press, and any
                            // other target returns false so the default handling applies.
                            if (result.getType() == 5 || result.getType() == 8) {
                                String url = result.getExtra();
                                if (!TextUtils.isEmpty(url)) {
                                    BrowserActivity.this.handler.sendMessage(BrowserActivity.this.handler.obtainMessage(5, -1, -1, url));
                                    return true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(BrowserActivity.TAG, e + "");
                    }
                    return false;
                }
            });
            WebSettings settings = this.webView.getSettings();
            settings.setAllowFileAccess(true);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(false);
            settings.setUseWideViewPort(true);
            settings.setSupportMultipleWindows(false);
            settings.setAppCacheEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setGeolocationEnabled(true);
            settings.setAppCacheMaxSize(Long.MAX_VALUE);
            settings.setAppCachePath(getDir("appcache", 0).getPath());
            settings.setDatabasePath(getDir("databases", 0).getPath());
            settings.setGeolocationDatabasePath(getDir("geolocation", 0).getPath());
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            settings.setCacheMode(2);
            // The app's token is appended to the engine's user agent, or used alone if that string
            // is empty.
            String ua = settings.getUserAgentString();
            settings.setUserAgentString(!TextUtils.isEmpty(ua) ? ua + " QHWSDualApp/1.0" : "QHWSDualApp/1.0");
            // The bridge is added for the starting page. shouldOverrideUrlLoading then adds or
            // removes it on each later navigation.
            this.webView.addJavascriptInterface(new WebAppInterface(this), "droidplugin_app");
            if (this.url != null) {
                this.webView.loadUrl(this.url.toString());
            }
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
    }

    private void startFileChooser(Intent intent, String fileType) {
        try {
            if (intent != null) {
                if (fileType != null && fileType.indexOf("image") != -1) {
                    Intent chooser = Intent.createChooser(intent, getString(com.qihoo.magic.xposek.R.string.browser_choose_picture));
                    Intent capture = createImageCaptureIntent();
                    if (capture != null) {
                        // The saved Uri is the file the camera will write, taken back out of the
                        // capture intent's "output" extra.
                        this.cameraImageUri = (Uri) capture.getParcelableExtra("output");
                        chooser.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{capture});
                    }
                    startActivityForResult(chooser, 0);
                } else {
                    startActivityForResult(Intent.createChooser(intent, getString(com.qihoo.magic.xposek.R.string.browser_choose_file)), 0);
                }
            } else if (!TextUtils.isEmpty(fileType)) {
                Intent intent2 = new Intent("android.intent.action.GET_CONTENT");
                intent2.addCategory("android.intent.category.OPENABLE");
                intent2.setType(fileType);
                if (fileType != null && fileType.indexOf("image") != -1) {
                    Intent chooser2 = Intent.createChooser(intent2, getString(com.qihoo.magic.xposek.R.string.browser_choose_picture));
                    Intent capture2 = createImageCaptureIntent();
                    if (capture2 != null) {
                        this.cameraImageUri = (Uri) capture2.getParcelableExtra("output");
                        chooser2.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{capture2});
                    }
                    startActivityForResult(chooser2, 0);
                } else {
                    startActivityForResult(Intent.createChooser(intent2, getString(com.qihoo.magic.xposek.R.string.browser_choose_file)), 0);
                }
            } else {
                Intent intent3 = new Intent("android.intent.action.GET_CONTENT");
                intent3.addCategory("android.intent.category.OPENABLE");
                intent3.setType("*/*");
                startActivityForResult(Intent.createChooser(intent3, getString(com.qihoo.magic.xposek.R.string.browser_choose_file)), 0);
            }
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
    }

    /**
     * For request 0 with result -1, the chosen Uri, or the camera file when there is none, is
     * turned into a filesystem path and sent as a file Uri to whichever upload callback is
     * waiting. If no path is found, or an exception is thrown, the callbacks get null instead.
     * Result 0 also sends null. Each callback is cleared after one value, and other result codes
     * leave both in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -1) {
            switch (requestCode) {
                case 0:
                    try {
                        // On this branch resultCode is already -1, so this reduces to
                        // data.getData() when data is non-null.
                        Uri uri = (resultCode != -1 || data == null) ? null : data.getData();
                        if (uri == null) {
                            uri = this.cameraImageUri;
                        }
                        // The camera Uri is cleared before use, so a later picker result cannot
                        // pick up a stale photo path.
                        this.cameraImageUri = null;
                        if (uri != null) {
                            String filePath = getFilePath(this, uri);
                            if (!TextUtils.isEmpty(filePath)) {
                                Uri uri2 = Uri.fromFile(new File(filePath));
                                if (this.uploadMessage != null) {
                                    this.uploadMessage.onReceiveValue(uri2);
                                    this.uploadMessage = null;
                                }
                                if (this.uploadMessageArray != null) {
                                    this.uploadMessageArray.onReceiveValue(new Uri[]{uri2});
                                    this.uploadMessageArray = null;
                                    break;
                                }
                            } else {
                                if (this.uploadMessage != null) {
                                    this.uploadMessage.onReceiveValue(null);
                                    this.uploadMessage = null;
                                }
                                if (this.uploadMessageArray != null) {
                                    this.uploadMessageArray.onReceiveValue(null);
                                    this.uploadMessageArray = null;
                                    return;
                                }
                            }
                        } else {
                            if (this.uploadMessage != null) {
                                this.uploadMessage.onReceiveValue(null);
                                this.uploadMessage = null;
                            }
                            if (this.uploadMessageArray != null) {
                                this.uploadMessageArray.onReceiveValue(null);
                                this.uploadMessageArray = null;
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e + "");
                        if (this.uploadMessage != null) {
                            this.uploadMessage.onReceiveValue(null);
                            this.uploadMessage = null;
                        }
                        if (this.uploadMessageArray != null) {
                            this.uploadMessageArray.onReceiveValue(null);
                            this.uploadMessageArray = null;
                            return;
                        }
                    }
                    break;
            }
        } else if (resultCode == 0) {
            try {
                if (this.uploadMessage != null) {
                    this.uploadMessage.onReceiveValue(null);
                    this.uploadMessage = null;
                }
                if (this.uploadMessageArray != null) {
                    this.uploadMessageArray.onReceiveValue(null);
                    this.uploadMessageArray = null;
                }
            } catch (Exception e2) {
                Log.e(TAG, e2 + "");
                if (this.uploadMessage != null) {
                    this.uploadMessage.onReceiveValue(null);
                    this.uploadMessage = null;
                }
                if (this.uploadMessageArray != null) {
                    this.uploadMessageArray.onReceiveValue(null);
                    this.uploadMessageArray = null;
                }
            }
        }
    }

    /**
     * The service is started as well as bound, so it is not tied only to this binding's lifetime.
     * Binding reports back through serviceConnection.
     */
    void bindDownloadService() {
        try {
            Intent service = new Intent(this, FileDownloadService.class);
            startService(service);
            bindService(service, this.serviceConnection, 1);
            this.serviceBound = true;
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
    }

    void unbindDownloadService() {
        try {
            if (this.serviceBound) {
                unbindService(this.serviceConnection);
                this.serviceBound = false;
            }
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
    }

    /**
     * One download per URL at a time. If the URL is already in downloadingFiles, a toast names the
     * target file and no dialog is shown; otherwise the confirm dialog is offered.
     */
    private void startDownload(String url, long size) {
        if (!TextUtils.isEmpty(url)) {
            try {
                synchronized (this.downloadingFiles) {
                    String filePath = this.downloadingFiles.get(url);
                    if (filePath != null) {
                        String name = new File(filePath).getName();
                        if (!TextUtils.isEmpty(name)) {
                            Toast.makeText(this, getString(com.qihoo.magic.xposek.R.string.browser_already_downloading_file, new Object[]{name}), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        showDownloadDialog(url, size);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e + "");
            }
        }
    }

    /**
     * Asks the user to confirm saving url to the public Downloads folder. No dialog appears when
     * getDownloadFile finds no usable file name. The size argument is not used here.
     */
    private void showDownloadDialog(final String url, long size) {
        final File fileFile = getDownloadFile(url);
        if (fileFile != null) {
            final ConfirmDialog dlg = new ConfirmDialog(this);
            dlg.setTitle(com.qihoo.magic.xposek.R.string.browser_download_dialog_title);
            dlg.setMessage(getString(com.qihoo.magic.xposek.R.string.browser_download_dialog_content, new Object[]{fileFile.getName()}));
            dlg.setConfirmText(android.R.string.ok);
            dlg.setCancelText(android.R.string.cancel);
            dlg.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
            // The request payload is {url, absolute target path}. The URL→path pair is recorded
            // before the request is sent, so startDownload rejects a repeat while the download
            // runs.
            final Object[] obj = {url, fileFile.getAbsolutePath()};
            dlg.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // If the service has not connected yet, confirming only closes the dialog:
                        // nothing is recorded or sent.
                        if (BrowserActivity.this.downloadService != null) {
                            synchronized (BrowserActivity.this.downloadingFiles) {
                                BrowserActivity.this.downloadingFiles.put((String) obj[0], (String) obj[1]);
                            }
                            // Request type 2 with this activity as callback. Progress and errors
                            // for it come back through onDownloadStatus.
                            BrowserActivity.this.downloadService.handleRequest(2, obj, BrowserActivity.this);
                            Toast.makeText(BrowserActivity.this, BrowserActivity.this.getString(com.qihoo.magic.xposek.R.string.browser_start_download_file, new Object[]{fileFile.getName()}), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.e(BrowserActivity.TAG, e + "");
                    }
                    dlg.dismiss();
                }
            });
            dlg.show();
        }
    }

    /**
     * Builds the target file from the URL's last path segment, inside the public Downloads
     * directory. Returns null if there is no segment, the name is empty, "." or "..", or an
     * exception is thrown.
     */
    private File getDownloadFile(String url) {
        File downloadFile = null;
        try {
            String name = Uri.parse(url).getLastPathSegment();
            if (name != null) {
                // getName drops any directory part, so an encoded segment such as "a%2Fb.zip",
                // which decodes to "a/b.zip", still gives just "b.zip".
                name = new File(name).getName();
            }
            if (!TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)) {
                downloadFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
                // An existing file is never reused: the name gets the current time in milliseconds
                // as a prefix. For example, "report.pdf" becomes "12345report.pdf" at time 12345.
                downloadFile = downloadFile.exists()
                        ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), System.currentTimeMillis() + name)
                        : downloadFile;
            }
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
        return downloadFile;
    }

    /**
     * Sends the request through the handler as message 6, so startDownload and its dialog run on
     * the handler's thread and not on the caller's.
     */
    private void sendDownloadMessage(String url, long size) {
        try {
            if (!TextUtils.isEmpty(url)) {
                Object[] obj = {url, Long.valueOf(size)};
                this.handler.sendMessage(this.handler.obtainMessage(6, obj));
            }
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
    }

    /**
     * Callback from FileDownloadService, ignored once the activity is finishing. data[0] holds an
     * Integer status where 0 means success, and the meaning of the remaining slots depends on
     * requestType. A cast error from an unexpected layout is caught and logged.
     */
    @Override
    public void onDownloadStatus(int requestType, Object[] data) {
        if (!isFinishing()) {
            switch (requestType) {
                case 1:
                    try {
                        if (data != null) {
                            // Type 1 with status 0 needs at least {0, Long size, String url}. That
                            // URL is then offered as a download through message 6.
                            if (data.length >= 1 && ((Integer) data[0]).intValue() == 0 && data.length >= 3) {
                                long size = ((Long) data[1]).longValue();
                                String url = (String) data[2];
                                sendDownloadMessage(url, size);
                            }
                            break;
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e + "");
                        break;
                    }
                case 2:
                    try {
                        if (data != null) {
                            if (data.length >= 1) {
                                int errorCode = ((Integer) data[0]).intValue();
                                // On success with at least five entries, the entry is removed only
                                // when downloaded and total sizes are equal, so it stays while the
                                // transfer is in progress. For example, 512 of 1024 keeps it and
                                // 1024 of 1024 removes it. The removal uses the string at index 3
                                // as the map key.
                                if (errorCode == 0) {
                                    if (data.length >= 5) {
                                        long downloadedSize = ((Long) data[1]).longValue();
                                        long totalSize = ((Long) data[2]).longValue();
                                        String fileName = (String) data[3];
                                        if (!TextUtils.isEmpty(fileName) && downloadedSize == totalSize) {
                                            synchronized (this.downloadingFiles) {
                                                this.downloadingFiles.remove(fileName);
                                            }
                                        }
                                    }
                                } else if (data.length >= 3) {
                                    String downloadUrl = (String) data[1];
                                    if (!TextUtils.isEmpty(downloadUrl)) {
                                        synchronized (this.downloadingFiles) {
                                            this.downloadingFiles.remove(downloadUrl);
                                        }
                                    }
                                }
                            }
                            break;
                        } else {
                            break;
                        }
                    } catch (Exception e2) {
                        Log.e(TAG, e2 + "");
                        break;
                    }
            }
        }
    }

    /**
     * Builds a camera intent whose "output" extra points at a new JPEG in the public Pictures
     * directory. The file name uses the current time plus a random int, so quick repeats do not
     * collide. mkdir creates only the last directory level. On an exception it returns null, and
     * the chooser is shown without the camera.
     */
    private Intent createImageCaptureIntent() {
        Intent intent = null;
        try {
            Intent intent2 = new Intent("android.media.action.IMAGE_CAPTURE");
            File imageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!imageDirectory.exists()) {
                imageDirectory.mkdir();
            }
            Random rand = new Random();
            File imageFile = new File(imageDirectory, "magic_" + System.currentTimeMillis() + "_" + rand.nextInt() + ".jpg");
            intent2.putExtra("output", Uri.fromFile(imageFile));
            return intent2;
        } catch (Exception e) {
            Log.e(TAG, e + "");
            return intent;
        }
    }

    private boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Reads the "_data" column of the first row matching the query. It returns null when there is
     * no cursor or no rows. The cursor is closed in every case, and a missing column throws out of
     * getColumnIndexOrThrow to the caller.
     */
    private String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {"_data"};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Resolves a picked Uri to a filesystem path, or returns null. On SDK 19 and later, document
     * Uris are split by provider; other content Uris are looked up by their _data column, and file
     * Uris give their path directly. Other schemes and unmatched providers give null.
     */
    private String getFilePath(Context context, Uri uri) {
        String filePath = null;
        if (!(context == null || uri == null)) {
            if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
                if (isExternalStorageDocument(uri)) {
                    // External-storage document ids look like "primary:Download/a.pdf", which
                    // becomes the external storage directory + "/Download/a.pdf". A volume other
                    // than "primary" gives null.
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if (isDownloadsDocument(uri)) {
                    // The downloads document id is parsed as a number and appended to the public
                    // downloads Uri. A non-numeric id throws, and onActivityResult catches it and
                    // sends null.
                    filePath = getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(DocumentsContract.getDocumentId(uri)).longValue()), null, null);
                } else if (isMediaDocument(uri)) {
                    // Media document ids look like "image:42". The type picks the MediaStore
                    // table, and the part after ":" is the row id in the "_id=?" query.
                    String[] split2 = DocumentsContract.getDocumentId(uri).split(":");
                    String type2 = split2[0];
                    Uri contentUri = null;
                    if ("image".equals(type2)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type2)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type2)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    filePath = getDataColumn(context, contentUri, "_id=?", new String[]{split2[1]});
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                filePath = getDataColumn(context, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                filePath = uri.getPath();
            }
        }
        return filePath;
    }
}
