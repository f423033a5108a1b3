/*
 * Offers up to three installed apps from a fixed list of package names as a checkable grid. Its
 * button installs each checked app through UserPluginHelper, adds a shortcut for it, and then
 * opens MainActivity. showIfNeeded decides whether to launch the screen. It clears the
 * "recommend_install_enabled" preference without launching when UserPluginHelper already lists
 * packages or none of the list is installed. When it does launch, the preference stays set until
 * the button is pressed.
 */
package com.qihoo.magic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import magic.ShortcutProducer;
import magic.ShortcutProducerFactory;
import magic.StatisticsReporter;
import magic.TrackedActivity;

public class RecommendInstallActivity extends TrackedActivity implements View.OnClickListener {

    private static final String TAG = RecommendInstallActivity.class.getSimpleName();
    /**
     * Order matters: the grid takes the first three installed entries in this order, and
     * showIfNeeded launches on the first installed one.
     */
    private static final String[] RECOMMEND_PACKAGES = {
            "com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo", "com.immomo.momo",
            "com.eg.android.AlipayGphone", "com.taobao.taobao", "com.tencent.tmgp.sgame",
            "com.ifreetalk.ftalk", "com.tencent.karaoke"
    };

    /**
     * Insertion order fixes the grid positions; keys are the shown packages, and values are their
     * checked states, all true at first.
     */
    private final LinkedHashMap<PackageInfo, Boolean> selectedPackages = new LinkedHashMap<>(3);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_install);

        loadInstalledPackages();
        setupGrid();
    }

    private void loadInstalledPackages() {
        for (String pkgName : RECOMMEND_PACKAGES) {
            PackageInfo pkgInfo;
            try {
                pkgInfo = getPackageManager().getPackageInfo(pkgName, 0);
                if (pkgInfo == null) {
                    continue;
                }
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            // For example, if only the 1st, 2nd, 4th and 5th entries are installed, the map keeps
            // those three and stops at the 4th; it can also stay empty.
            selectedPackages.put(pkgInfo, true);
            if (selectedPackages.size() >= 3) {
                return;
            }
        }
    }

    private void setupGrid() {
        final TextView btnOneKeyAdd = (TextView) findViewById(R.id.btn_one_key_add);
        btnOneKeyAdd.setOnClickListener(this);

        GridView gvRecommend = (GridView) findViewById(R.id.grid_recommend);
        // The column count matches the number of entries, which is never more than three.
        gvRecommend.setNumColumns(Math.min(selectedPackages.size(), 3));
        gvRecommend.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return selectedPackages.keySet().size();
            }

            @Override
            public Object getItem(int position) {
                return selectedPackages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(RecommendInstallActivity.this).inflate(
                            R.layout.recommend_install_gridview_item, parent, false);
                }

                // Maps a grid position to a key by turning the key set into an array, which
                // follows insertion order.
                final PackageInfo pkgInfo = selectedPackages.keySet().toArray(
                        new PackageInfo[selectedPackages.size()])[position];

                if (pkgInfo.applicationInfo != null) {
                    Drawable icon = null;
                    try {
                        icon = getPackageManager().getApplicationIcon(pkgInfo.applicationInfo);
                    } catch (Resources.NotFoundException ignored) {
                    }
                    CharSequence label = getPackageManager().getApplicationLabel(pkgInfo.applicationInfo);

                    TextView tvAppName = (TextView) convertView.findViewById(com.qihoo360.newssdk.R.id.text);
                    tvAppName.setText(label);
                    ImageView ivAppIcon = (ImageView) convertView.findViewById(R.id.picture);
                    ivAppIcon.setImageDrawable(icon);
                    CheckBox cbSelect = (CheckBox) convertView.findViewById(R.id.chkbox);
                    // The listener is removed before setChecked so that a recycled view's old
                    // listener does not write the check state into another package's entry.
                    cbSelect.setOnCheckedChangeListener(null);
                    cbSelect.setChecked(selectedPackages.get(pkgInfo));
                    cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            selectedPackages.put(pkgInfo, isChecked);
                            if (ReleaseConfig.forceInternational) {
                                Log.d(TAG, "select " + pkgInfo.packageName + " " + isChecked);
                            }
                            // The button is enabled only while at least one package is still
                            // checked.
                            btnOneKeyAdd.setEnabled(selectedPackages.containsValue(true));
                        }
                    });
                }

                return convertView;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_one_key_add:
                StatisticsReporter.reportRecommendInstallAdd();
                ShortcutProducer producer = ShortcutProducerFactory.createProducer(this);
                int addedCount = 0;
                // Checked entries are installed first and then given a shortcut, in grid order;
                // addedCount counts the checked entries, not the successful installs.
                for (Map.Entry<PackageInfo, Boolean> entry : selectedPackages.entrySet()) {
                    if (entry.getValue()) {
                        String pkgName = entry.getKey().packageName;
                        //添加到安全空间
                        UserPluginHelper.installPlugin(getApplicationContext(), pkgName, null);
                        //添加快捷方式
                        producer.addShortcutChecked(pkgName, null, null, 1, false);
                        addedCount++;
                    }
                }
                StatisticsReporter.reportRecommendInstallCount(addedCount);
                //只弹一次
                Pref.getDefaultSharedPreferences().edit()
                        .putBoolean("recommend_install_enabled", false)
                        .apply();
                // Clearing the preference before opening MainActivity keeps showIfNeeded from
                // launching this screen again.
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
        }
    }

    public static boolean showIfNeeded(Context context) {
        // Returns false and leaves the preference untouched when ReleaseConfig.LOG_ENABLED is set.
        if (ReleaseConfig.LOG_ENABLED) return false;
        final SharedPreferences pref = Pref.getDefaultSharedPreferences();
        final boolean enabled = pref.getBoolean("recommend_install_enabled", true);
        if (enabled) {
            List<PackageInfo> installedPackages = UserPluginHelper.getInstalledPackages(context);
            // A null list is handled like an empty one, as a space with no apps in it.
            if (installedPackages != null && installedPackages.size() > 0) {
                //安全空间内已有应用
                //只弹一次
                pref.edit().putBoolean("recommend_install_enabled", false).apply();
            } else {
                //安全空间内未安装应用
                for (String pkgName : RECOMMEND_PACKAGES) {
                    try {
                        if (context.getApplicationContext().getPackageManager()
                                .getPackageInfo(pkgName, 0) != null) {
                            //弹出
                            Intent intent = new Intent(context, RecommendInstallActivity.class);
                            // Starting an activity from a context that is not an Activity requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            if (!(context instanceof Activity)) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            context.startActivity(intent);
                            // The preference is still set here, so if the screen is left without
                            // pressing the button, a later call can launch it again.
                            return true;
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                //未安装任何推荐应用
                //只弹一次
                pref.edit().putBoolean("recommend_install_enabled", false).apply();
            }
        }
        // Returns true only when the screen was launched.
        return false;
    }
}
