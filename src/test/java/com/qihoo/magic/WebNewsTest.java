package com.qihoo.magic;

import static com.qihoo.magic.activity.ShareAndPrizeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.magic.activity.SecuritySearchActivity;
import com.qihoo.magic.view.CommonWebViewActivity;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.newssdk.EmbedListActivity;
import com.qihoo360.newssdk.apull.protocol.ApullReportManager;
import com.qihoo360.newssdk.apull.protocol.ApullRequestManager;
import com.qihoo360.newssdk.apull.protocol.model.impl.TemplateApullApp;
import com.qihoo360.newssdk.apull.protocol.request.ApullRequestBase;
import com.qihoo360.newssdk.export.request.RequestExport;
import com.qihoo360.newssdk.protocol.model.TemplateBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import localserver.ActivityApiServer;
import localserver.HotWordServer;
import localserver.NewsFeedServer;
import magic.ImageLoader;

/**
 * The in-app browser, the plain web page, hot-word search, the image loader and the news SDK
 * stand-in, against the hot-word, news-feed and image server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class WebNewsTest {

    @Before
    public void startServers() throws Exception {
        HotWordServer.start();
        NewsFeedServer.start();
        ActivityApiServer.start();
    }

    private static android.webkit.WebView systemWebView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = systemWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void browserLoadsTheUrlWithTheBridgeAndItsTitle() throws Exception {
        // The host's part: the declared download service, built and bound as Android would.
        Intent service = new Intent(RuntimeEnvironment.getApplication(), com.qihoo.magic.service.FileDownloadService.class);
        android.os.IBinder binder = Robolectric.buildService(com.qihoo.magic.service.FileDownloadService.class, service).create().get().onBind(service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(), binder);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .setData(Uri.parse("http://news.example/article/a1")).putExtra("title_name", "An article");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("An article", ((TextView) browser.findViewById(R.id.tv_title)).getText().toString());
        android.webkit.WebView web = systemWebView(browser.findViewById(R.id.webView1));
        assertNotNull(web);
        assertEquals("http://news.example/article/a1", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("droidplugin_app"));
        assertTrue(web.getSettings().getUserAgentString().endsWith("QHWSDualApp/1.0"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page"));
        assertNull("another host's page gets no bridge", shadowOf(web).getJavascriptInterface("droidplugin_app"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.example/article/a2");
        assertNotNull(shadowOf(web).getJavascriptInterface("droidplugin_app"));

        // A page download: confirm, then the service saves it to the public Downloads folder.
        final java.io.File saved = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS), "photo.png");
        shadowOf(web).getDownloadListener().onDownloadStart("http://images.example/files/photo.png", "", "", "image/png", 0);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof magic.ConfirmDialog);
        confirm.findViewById(R.id.btn_confirm).performClick();
        assertEquals(browser.getString(R.string.browser_start_download_file, "photo.png"),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved.length() > 0;
            }
        });
        browser.findViewById(R.id.iv_back).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void statementPageLoadsTheAssetWithTheBridge() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonWebViewActivity.class)
                .putExtra("url", "file:///android_asset/statement/statement.html#####statement/css/style.css")
                .putExtra("title", "Statement").putExtra("enabled", true);
        Activity page = Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup().get();
        assertEquals("Statement", ((TextView) page.findViewById(R.id.title)).getText().toString());
        android.webkit.WebView web = systemWebView(page.findViewById(R.id.web_view_container));
        assertNotNull(web);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file:///android_asset/statement/statement.html"));
        assertNotNull(shadowOf(web).getJavascriptInterface("droidplugin_app"));
    }

    @Test
    public void hotWordsArePagedBySixAndATapSearchesThem() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecuritySearchActivity.class).putExtra("extra_hotword", "news");
        final SecuritySearchActivity search = Robolectric.buildActivity(SecuritySearchActivity.class, intent).setup().get();
        final GridView grid = (GridView) search.findViewById(R.id.search_gv);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 6;
            }
        });
        shadowOf(grid).populateItems();
        // Server order ("order") puts "weather" first although it came last.
        assertEquals("weather", texts(grid.getChildAt(0)));
        search.findViewById(R.id.btn_refresh).performClick();
        shadowOf(grid).populateItems();
        assertEquals("recipes", texts(grid.getChildAt(0)));
        grid.getChildAt(1).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://hotword.example/search?q=travel", opened.getDataString());
        assertEquals(1, HotWordServer.requests());
        assertEquals("weather", magic.HotWordRepository.readSavedHotWords().get(12).title);
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void imageLoaderDownloadsOnceAndServesTheCache() throws Exception {
        Bitmap first = ImageLoader.getInstance().loadBitmap("http://images.example/cache-test.png");
        assertNotNull(first);
        assertEquals(48, first.getWidth());
        assertSame(first, ImageLoader.getInstance().loadBitmap("http://images.example/cache-test.png"));
    }

    @Test
    public void newsListShowsTheServersItemsAndOpensOneInTheBrowser() throws Exception {
        final EmbedListActivity news = Robolectric.setupActivity(EmbedListActivity.class);
        final ListView list = (ListView) ((ViewGroup) ((ViewGroup) news.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 10;
            }
        });
        assertEquals("News youlike 1", list.getAdapter().getItem(0));
        list.performItemClick(null, 2, 2);
        Intent opened = shadowOf(news).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://news.example/article/6517-youlike-2", opened.getDataString());
        assertEquals("News youlike 3", opened.getStringExtra("title_name"));
    }

    @Test
    public void appAdSceneGetsOneTemplateAndItsReportsArrive() throws Exception {
        final List<List<TemplateBase>> answers = new ArrayList<List<TemplateBase>>();
        ApullRequestManager.Listener listener = new ApullRequestManager.Listener() {
            @Override
            public void onResponse(ApullRequestBase request, List<TemplateBase> templates, int code) {
                answers.add(templates);
            }
        };
        RequestExport.requestApull(RuntimeEnvironment.getApplication(), 6513, 0, 0, "youlike", null, listener);
        RequestExport.requestApull(RuntimeEnvironment.getApplication(), 6517, 0, 0, "youlike", null, listener);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.size() == 2;
            }
        });
        List<TemplateBase> appScene = answers.get(0).isEmpty() ? answers.get(1) : answers.get(0);
        assertEquals(1, appScene.size());
        assertTrue(answers.get(0).isEmpty() || answers.get(1).isEmpty());
        final TemplateApullApp app = (TemplateApullApp) appScene.get(0);
        assertEquals("app-6513", app.app_list.get(0).unique_id);
        ApullReportManager.reportApullSspAppPv(RuntimeEnvironment.getApplication(), app);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return NewsFeedServer.reports("ssp_pv", "app-6513") == 1;
            }
        });
    }
}
