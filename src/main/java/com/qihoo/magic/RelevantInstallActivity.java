/*
 * Reads a package name from the scheme-specific part of the intent data, asks LanroVex's plugin
 * manager for related packages, and keeps those with plugin state 0 that PackageManager finds. If
 * nothing is left, or the input is missing, it finishes with no result set. Otherwise it shows
 * confirm and cancel buttons; confirm returns RESULT_OK with the kept names under
 * "relevant_packages", which getRelevantPackages2 reads back. The app icons are loaded on a
 * background AsyncTask.
 */
package com.qihoo.magic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.qihoo.magic.view.AppRelevanceView;
import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RelevantInstallActivity extends Activity {
    /**
     * Filled in onCreate; read later by the confirm button and the icon task.
     */
    private List<String> relevantPackages = new LinkedList<>();
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Finishing without setResult gives the caller the default result, RESULT_CANCELED.
        if (intent == null || intent.getData() == null) {
            finish();
        } else {
            // For a data URI such as "package:com.example.app", this yields "com.example.app".
            this.packageName = intent.getData().getSchemeSpecificPart();
            if (TextUtils.isEmpty(packageName)) {
                finish();
            } else {
                String[] relevantlist = LanroVex.pluginManager()
                        .getRelevantPackages(packageName);
                if (null != relevantlist) {
                    for (String pkg : relevantlist) {
                        //只考虑没安装在安全空间，并在当前用户已安装的
                        if (UserPluginHelper.getPluginState(this, pkg) == 0) {
                            try {
                                // Only the exception matters here; the returned info is unused.
                                getPackageManager().getPackageInfo(pkg, 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                continue;//当前用户未安装，直接跳过
                            }
                            this.relevantPackages.add(pkg);
                        }
                    }
                }
                if (this.relevantPackages == null || this.relevantPackages.size() < 1) {
                    //没有关联应用
                    finish();
                } else {
                    setContentView(R.layout.activity_relevant_install);
                    setupViews();
                }
            }
        }
    }

    private void setupViews() {
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The extra key must match the one getRelevantPackages2 reads.
                intent.putExtra("relevant_packages", relevantPackages.toArray(new String[relevantPackages.size()]));
                setResult(Activity.RESULT_OK, intent);
                RelevantInstallActivity.this.finish();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                RelevantInstallActivity.this.finish();
            }
        });

        final PackageManager packageManager = getPackageManager();

        TextView relevenceTips = (TextView) findViewById(R.id.relevence_tips);
        try {
            // If the package is not found, the tips text keeps its layout value and the stack
            // trace is printed.
            PackageInfo pi = packageManager.getPackageInfo(this.packageName, 0);
            CharSequence pluginName = pi.applicationInfo.loadLabel(packageManager);
            relevenceTips.setText(getResources().getString(R.string.tips_add_relevant_packages, pluginName.toString()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final AppRelevanceView relevanceView = (AppRelevanceView) findViewById(R.id.app_relevance);
        // doInBackground runs off the UI thread, and onPostExecute runs on it, so setIcons is
        // called on the UI thread.
        new AsyncTask<Void, Void, List<Bitmap>>() {
            @Override
            protected List<Bitmap> doInBackground(Void... params) {
                return loadIcons();
            }

            @Override
            protected void onPostExecute(List<Bitmap> result) {
                applyIcons(result);
            }

            protected List<Bitmap> loadIcons(Void... params) {
                // The icon of the given package comes first, then the related ones in list order;
                // icons that are not BitmapDrawable are skipped, so the list can be shorter than
                // the package count.
                List<Bitmap> list = new ArrayList<Bitmap>(4);
                //当前应用优先显示
                try {
                    final Drawable icon = packageManager.getApplicationIcon(packageName);
                    if (icon instanceof BitmapDrawable) {
                        list.add(((BitmapDrawable) icon).getBitmap());
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                //关联应用
                for (String relevantPackage : relevantPackages) {
                    try {
                        final Drawable relevantIcon = packageManager
                                .getApplicationIcon(relevantPackage);
                        if (relevantIcon instanceof BitmapDrawable) {
                            list.add(((BitmapDrawable) relevantIcon).getBitmap());
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                return list;
            }

            protected void applyIcons(List<Bitmap> bitmaps) {
                relevanceView.setIcons(bitmaps);
                super.onPostExecute(bitmaps);
            }
        }.execute();
    }

    public static String[] getRelevantPackages2(Intent intent) {
        // Returns null when the result intent has no such extra.
        return intent.getStringArrayExtra("relevant_packages");
    }
}
