/*
 * Lets the user pick an installed app to add. A background task gathers packages and splits them
 * into recommendations ordered by the whitelist and other launchable apps, dropping blacklisted,
 * already-added and plugin-installed ones. The adapter then shows the recommendations, a toggle
 * row, and then the others. Each row loads its label and icon in its own AsyncTask and stays
 * invisible until bound. Tapping a row's add button returns the chosen package to the host
 * activity as its result and finishes it. Package broadcasts routed to onPackageChanged either
 * patch the lists in place or start a full reload.
 */
package magic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.magic.AddAnimationActivity;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.dialog.CommonProgressWheel;
import com.qihoo.magic.xposed.XposedManager;
import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddPackageFragment extends AddAnimationActivity.ContentFragment implements View.OnClickListener {
    private static final String TAG = AddPackageFragment.class.getSimpleName();
    private static final boolean debug = ReleaseConfig.forceInternational;

    private ListView packageList;
    private ViewGroup loadingLayout;
    private CommonProgressWheel loadingWheel;
    private ViewGroup emptyTipLayout;
    private TextView headerText;
    private TextView headText;
    private View contentLine;

    /**
     * Backing list for the adapter: recommended packages come first in whitelist order, followed
     * by the other packages only while expanded. The toggle row is not stored here; it sits
     * between the two groups at adapter position recommendedCount.
     */
    private List<PackageInfo> visiblePackages = new ArrayList<PackageInfo>(0);
    private ArrayList<RecommendItem> recommendedItems = new ArrayList<RecommendItem>(0);
    private ArrayList<PackageInfo> otherPackages = new ArrayList<PackageInfo>(0);
    private Activity activity;
    private PackageManager packageManager;
    private PackageLoadTask loadTask;
    /**
     * Starts true so the first onResume loads. Each load then sets it to its tooFew flag, so later
     * resumes reload only while fewer than ten packages were found.
     */
    private boolean needRefresh = true;
    /**
     * Cached sizes of recommendedItems and otherPackages, set by applyResult and decremented by
     * onPackageChanged. getPackageAt and getItemViewType rely on recommendedCount matching the
     * recommended prefix of visiblePackages.
     */
    private int recommendedCount = 0;
    private int otherCount = 0;
    /**
     * True while other packages are appended to visiblePackages. A load keeps the previous state
     * unless there are no recommendations, in which case it forces expansion.
     */
    private boolean expanded = true;

    private BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Adds one row for the toggle. For example, 3 recommended and 4 expanded others give 7
            // packages and 8 rows, while 3 recommended and collapsed give 4 rows. Zero is returned
            // only when nothing is visible and there are no others to expand.
            return visiblePackages.size() == 0 && otherCount == 0 ? 0 : visiblePackages.size() + 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the toggle row at position recommendedCount; with no recommendations it is
            // the first row. Keeping two view types stops ListView from handing a toggle view to a
            // package row or the reverse.
            return position == recommendedCount ? 1 : 0;
        }

        @Override
        public Object getItem(int i) {
            return getPackageAt(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            if (debug) {
                Log.d(TAG, "getView, position:" + position);
            }
            View view;
            if (getItemViewType(position) == 1) {
                // The toggle view is inflated fresh each time rather than recycled. Its icon and
                // text show the action the next tap performs: shrink while expanded, expand while
                // collapsed.
                view = LayoutInflater.from(activity).inflate(R.layout.layout_add_pacakge_expand_view,
                        new LinearLayout(activity));
                ViewGroup expandLayout = (ViewGroup) view.findViewById(R.id.expand_layout);
                ImageView img = (ImageView) view.findViewById(R.id.expand_img);
                TextView txt = (TextView) view.findViewById(R.id.expand_text);
                if (expanded) {
                    img.setBackgroundResource(R.drawable.add_app_shrink);
                    txt.setText(activity.getResources().getText(R.string.add_shrink));
                } else {
                    img.setBackgroundResource(R.drawable.add_app_expand);
                    txt.setText(R.string.add_expand);
                }
                expandLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Collapsing removes each other package from visiblePackages, and
                        // expanding appends them back after the recommendations. This restores the
                        // same order because only recommended entries remain at the front.
                        if (expanded) {
                            for (PackageInfo packageInfo : otherPackages) {
                                visiblePackages.remove(packageInfo);
                            }
                            expanded = false;
                            listAdapter.notifyDataSetChanged();
                        } else {
                            for (PackageInfo packageInfo : otherPackages) {
                                visiblePackages.add(packageInfo);
                            }
                            expanded = true;
                            listAdapter.notifyDataSetChanged();
                            // After expanding, moves the list to position recommendedCount - 2 (5
                            // recommended gives 3), so the view stays near the toggle instead of
                            // jumping. With two or fewer recommendations no scroll is done.
                            if (recommendedCount > 2) {
                                packageList.setSelection(recommendedCount - 2);   //滚动到指定位置
                            }
                        }
                    }
                });
            } else {
                Object tag;
                // A recycled row carries the loader task of the package it showed before.
                // Cancelling that task keeps the older load from binding a stale label and icon
                // over this row. Views without such a tag are inflated fresh.
                if (convertView != null && (tag = convertView.getTag()) instanceof AsyncTask) {
                    ((AsyncTask) tag).cancel(true);
                    view = convertView;
                } else {
                    view = LayoutInflater.from(activity).inflate(R.layout.layout_package_item_view,
                            new LinearLayout(activity));
                }
                final PackageInfo info = getPackageAt(position);
                final TextView appName = (TextView) view.findViewById(R.id.img_app_name);
                final ImageView appIcon = (ImageView) view.findViewById(R.id.img_app_icon);
                final TextView btnAdd = (TextView) view.findViewById(R.id.btn_add);
                btnAdd.setOnClickListener(AddPackageFragment.this);

                // The row stays invisible until bindItem fills it, so a recycled view never
                // briefly shows the previous app.
                view.setVisibility(View.INVISIBLE);
                final View container = view;
                // The task is stored as the view's tag so the next recycle of this view can cancel
                // it. The label and icon are loaded on the background thread because loadLabel and
                // loadIcon can be slow.
                view.setTag(new AsyncTask<Void, Void, AppItem>() {
                    @Override
                    protected AppItem doInBackground(Void... voids) {
                        return loadItem(voids);
                    }

                    @Override
                    protected void onPostExecute(AppItem appItem) {
                        bindItem(appItem);
                    }

                    // Returns null only when there is no package for the position. The label falls
                    // back to the package name when applicationInfo is missing or its label is
                    // empty; when applicationInfo is missing, the icon stays null.
                    protected AppItem loadItem(Void... voids) {
                        AppItem item = null;
                        if (info != null) {
                            item = new AppItem();
                            item.info = info;
                            if (info.applicationInfo != null) {
                                CharSequence label = info.applicationInfo.loadLabel(packageManager);
                                if (!TextUtils.isEmpty(label)) {
                                    item.label = label.toString();
                                }
                                item.icon = info.applicationInfo.loadIcon(packageManager);
                            }
                            if (TextUtils.isEmpty(item.label)) {
                                item.label = info.packageName;
                            }
                        }
                        return item;
                    }

                    protected void bindItem(AppItem appItem) {
                        // Skips binding when recycling cancelled the task, when there is no
                        // package, or when the fragment is no longer attached to an activity,
                        // since the views and resources may be gone.
                        if (isCancelled() || info == null || AddPackageFragment.this.getActivity() == null) {
                            return;
                        }
                        appName.setText(appItem.label);
                        appIcon.setImageDrawable(appItem.icon);
                        // Positions after the toggle are other apps. For example, with 3
                        // recommendations, position 4 gets the other-app style and positions 0 to
                        // 2 get the hot-app style. The toggle position itself never reaches here.
                        if (position > recommendedItems.size()) {
                            btnAdd.setBackgroundResource(R.drawable.selector_btn_add_other_app);
                            btnAdd.setTextColor(activity.getResources().getColor(R.color.common_font_color_15));
                        } else {
                            btnAdd.setBackgroundResource(R.drawable.selector_btn_add_hot_app);
                            btnAdd.setTextColor(activity.getResources()
                                    .getColor(com.qihoo360.newssdk.R.color.common_bg_white));
                        }

                        // The AppItem tag is what onClick reads, so a tap on the button before
                        // loading finishes does nothing.
                        btnAdd.setTag(appItem);
                        container.setVisibility(View.VISIBLE);
                        super.onPostExecute(appItem);
                    }

                }.execute());
            }
            return view;
        }
    };

    /**
     * Handles package broadcasts passed in by the host. The custom added action and the system
     * removed action drop the matching visible entry from its group in place. The system added
     * action and the custom removed action rebuild every list through a new load.
     */
    public void onPackageChanged(String action, String packageName) {
        if (visiblePackages == null || action == null || packageName == null) {
            return;
        }

        if ("com.dralerio.doirplugin.PACKAGE_ADDED".equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            for (PackageInfo info : visiblePackages) {
                if (TextUtils.equals(packageName, info.packageName)) {
                    // The removal inside the for-each is followed by a break right after
                    // notifying, so iteration never continues over the changed list.
                    visiblePackages.remove(info);
                    if (!otherPackages.contains(info)) {
                        for (RecommendItem item : recommendedItems) {
                            // Reference comparison works because recommended items and
                            // visiblePackages hold the same PackageInfo objects, copied across in
                            // buildPackageLists.
                            if (item.info == info) {
                                recommendedItems.remove(item);
                                recommendedCount--;
                                break;
                            }
                        }
                    } else {
                        otherPackages.remove(info);
                        otherCount--;
                    }
                    listAdapter.notifyDataSetChanged();
                    break;
                }
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                || "com.dralerio.doirplugin.PACKAGE_REMOVED".equals(action)) {
            reloadPackages();
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a package manager nothing can be listed, so no view is created.
        packageManager = getActivity().getApplication().getPackageManager();
        if (packageManager == null) {
            if (debug) Log.e(TAG, "get pm failed!");
            return null;
        }
        activity = this.getActivity();
        View rootView = inflater.inflate(getLayoutId(), container, false);
        View headerView = inflater.inflate(R.layout.layout_header_view, null);
        emptyTipLayout = (ViewGroup) rootView.findViewById(R.id.txt_empty_list_tips);
        // On devices where the ROM check passes, the second empty-list tip is styled as an
        // underlined link. Tapping it reports the tap and opens the permission manager activity
        // named below.
        if (RomUtils.isHuawei()) {
            TextView previewBtn = (TextView) rootView.findViewById(R.id.txt_empty_list_tips_2);
            previewBtn.setTextColor(getResources().getColor(R.color.common_font_color_5));
            previewBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            previewBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticsReporter.reportAddPackageListEmptyConfirm();
                    openHuaweiPermissionPage();
                }
            });
        }
        headText = (TextView) rootView.findViewById(R.id.head_txt);
        contentLine = rootView.findViewById(R.id.content_line1);

        headerText = (TextView) headerView.findViewById(com.qihoo360.newssdk.R.id.text);
        packageList = (ListView) rootView.findViewById(R.id.package_list);
        // The list stays hidden behind the loading wheel until the first load's applyResult shows
        // it.
        packageList.setVisibility(View.GONE);
        loadingLayout = (ViewGroup) rootView.findViewById(R.id.list_loading);
        loadingWheel = (CommonProgressWheel) loadingLayout.findViewById(R.id.loading_progress);
        loadingWheel.setWheelColor(activity.getResources().getColor(R.color.common_dialog_gray));
        loadingLayout.setVisibility(View.VISIBLE);
        // The header is added before setAdapter; the adapter positions used in getView do not
        // count it.
        packageList.addHeaderView(headerView);
        packageList.setAdapter(listAdapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh) {
            reloadPackages();
        }
    }

    private void openHuaweiPermissionPage() {
        // Any failure to start the activity, such as the component not existing on this device, is
        // swallowed, so the tap does nothing.
        try {
            Intent intent = new Intent();
            ComponentName cn = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
            intent.setComponent(cn);
            startActivity(intent);
        } catch (Throwable ee) {
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels an in-flight load so applyResult does not touch views that are being destroyed.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroyView();
    }

    /**
     * Cancelling the previous task means only the newest load reaches applyResult, since a
     * cancelled AsyncTask does not run onPostExecute.
     */
    private void reloadPackages() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new PackageLoadTask();
        loadTask.execute();
    }

    private int getLayoutId() {
        return R.layout.fragment_add_package;
    }

    /**
     * On models flagged by AppUtils.isSpecialModel, collects packages that own a launcher
     * activity, one entry per package name, and falls back to all installed packages when the
     * query returns nothing. Elsewhere it returns all installed packages. Packages that vanish
     * between the query and getPackageInfo are skipped.
     */
    private List<PackageInfo> queryLaunchablePackages(PackageManager packageManager) {
        List<PackageInfo> apps = new ArrayList<PackageInfo>();
        if (AppUtils.isSpecialModel()) {
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolveInfos;
            resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
            if (resolveInfos != null && resolveInfos.size() != 0) {
                PackageInfo packageInfo;
                for (ResolveInfo resolveInfo : resolveInfos) {
                    String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
                    try {
                        packageInfo = packageManager.getPackageInfo(pkgName, 0);
                        if (!isInList(packageInfo, apps)) {
                            apps.add(packageInfo);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            } else {
                apps = packageManager.getInstalledPackages(0);
            }
        } else {
            apps = packageManager.getInstalledPackages(0);
        }
        return apps;
    }

    /**
     * Result of one background load. installed holds only the recommended packages in whitelist
     * order, since applyResult appends the others later. tooFew marks a query that returned fewer
     * than ten packages.
     */
    private static class PackageLists {
        List<PackageInfo> installed = new ArrayList<PackageInfo>();
        ArrayList<RecommendItem> recommended = new ArrayList<RecommendItem>();
        ArrayList<PackageInfo> others = new ArrayList<PackageInfo>();
        boolean tooFew = false;
    }

    private PackageLists buildPackageLists() {
        PackageLists ret = new PackageLists();
        List<PackageInfo> packageList = queryLaunchablePackages(packageManager);

        // Fewer than ten packages is treated as an incomplete query. The list is merged with
        // PackageCache, and tooFew later shows the empty-list tip and keeps reloading on resume.
        if (packageList.size() < 10) {
            packageList = PackageCache.getInstance().mergeWithCache(packageList);
            ret.tooFew = true;
        }
        List<String> blackList = readListFile("black_list.dat");
        List<String> whiteList = readListFile("white_list.dat");
        // pluginList collects packages that must not be offered again: those already added through
        // UserPluginHelper, plus installed modules from XposedManager for which the plugin manager
        // returns package info.
        List<PackageInfo> pluginList = UserPluginHelper.getInstalledPackages(activity);
        //get all installed xposed modules
        List<XposedManager.PluginInfo> pluginInfoList = XposedManager.getInstance().getInstalledPlugins();
        for (int i = 0; i < pluginInfoList.size(); i++) {
            if (pluginInfoList.get(i).installed && !TextUtils.isEmpty(pluginInfoList.get(i).packageName)) {
                PackageInfo pluginInfo = LanroVex.pluginManager().getPackageInfo(pluginInfoList.get(i).packageName, 0);
                if (pluginInfo != null) {
                    pluginList.add(pluginInfo);
                }
            }
        }
        for (PackageInfo packageInfo : packageList) {
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                continue;
            }
            // A package on the whitelist is never placed in others, even when it is filtered out
            // of the recommendations. Its whitelist index becomes its sort order.
            int index = indexInList(whiteList, packageInfo.packageName);
            if (index != -1) {
                if (!isInList(packageInfo, pluginList) && !containsPackage(blackList, packageInfo.packageName)
                        && !PackageUtil.isGoogleCoreApp(packageInfo) && !PackageUtil.isFlaggedPackage(packageInfo)
                        && !isPluginInstalled(packageInfo.packageName)) {
                    RecommendItem item = new RecommendItem();
                    item.info = packageInfo;
                    item.order = index;
                    ret.recommended.add(item);
                }
            } else if (PackageUtil.isUserLaunchableApp(packageInfo, activity) && !PackageUtil.isSelfPackage(packageInfo, activity)
                    || PackageUtil.isGoogleOptionalApp(packageInfo)) {
                if (debug) Log.d(TAG, "User Package " + packageInfo.packageName + " found");
                if (!isInList(packageInfo, pluginList) && !containsPackage(blackList, packageInfo.packageName)
                        && !isPluginInstalled(packageInfo.packageName)) {
                    ret.others.add(packageInfo);
                    if (debug) Log.d(TAG, "Package " + packageInfo.packageName + " isn't added");
                }
            }
        }

        // Sorts ascending by whitelist index; the subtraction cannot overflow because both values
        // are non-negative list positions.
        Collections.sort(ret.recommended, new Comparator<RecommendItem>() {
            @Override
            public int compare(RecommendItem lhs, RecommendItem rhs) {
                return compareRecommend(lhs, rhs);
            }

            public int compareRecommend(RecommendItem lhs, RecommendItem rhs) {
                return lhs.order - rhs.order;
            }
        });

        for (RecommendItem item : ret.recommended) {
            ret.installed.add(item.info);
        }

        return ret;
    }

    private boolean isPluginInstalled(String packageName) {
        return LanroVex.pluginManager().checkPluginExistsByPluginPackage(packageName);
    }

    private boolean containsPackage(List<String> lst, String pkg) {
        // A null or empty list counts as not containing the package.
        return lst != null && lst.size() > 0 && lst.contains(pkg);
    }

    /**
     * Returns null when the stream cannot be opened or reading fails. containsPackage and
     * indexInList both treat null like an empty list.
     */
    private List<String> readListFile(String name) {
        List<String> ret = null;
        try {
            InputStream in = StreamSelector.openPreferredStream(DockerApplication.getAppContext(), name);
            if (in != null) {
                ret = AppUtils.readLines(new InputStreamReader(in));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Matches by package name and scans the whole list without stopping early; a null list yields
     * false.
     */
    private boolean isInList(PackageInfo packageInfo, List<PackageInfo> packageInfos) {
        boolean added = false;
        if (packageInfos != null) {
            for (PackageInfo info : packageInfos) {
                if (TextUtils.equals(info.packageName, packageInfo.packageName)) {
                    added = true;
                    if (debug) Log.d(TAG, "Package " + packageInfo.packageName + " was added");
                }
            }
        }
        return added;
    }

    private int indexInList(List<String> lst, String pkg) {
        // A list is used only if it has at least two entries. A null or single-line whitelist
        // yields -1 for every package, so nothing is recommended.
        return (lst != null && lst.size() > 1) ? lst.indexOf(pkg) : -1;
    }

    /**
     * Maps an adapter position to a package. Below recommendedCount it uses the same index,
     * recommendedCount itself is the toggle and returns null, and beyond it one is subtracted. For
     * example, with 3 recommendations, position 5 returns visiblePackages.get(4).
     */
    private PackageInfo getPackageAt(int i) {
        if (recommendedCount == i) {
            return null;
        } else if (recommendedCount > i) {
            return visiblePackages.get(i);
        } else {
            return visiblePackages.get(i - 1);
        }
    }

    /**
     * Disables the button so a second tap cannot send another result. It then sets result code 1
     * with a bundle under "packageInfoBundle" holding the PackageInfo and the label, and finishes
     * the host activity.
     */
    private void launchSelected(final TextView v, final AppItem item) {
        v.setEnabled(false);
        final Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("packageInfo", item.info);
        bundle.putString("appName", item.label);
        intent.putExtra("packageInfoBundle", bundle);
        activity.setResult(1, intent);
        activity.finish();
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof AppItem) {
            if (v instanceof TextView) {
                launchSelected((TextView) v, (AppItem) tag);
            }
        }
    }

    /**
     * order is the package's index in the whitelist file and is used only for sorting.
     */
    private static class RecommendItem {
        PackageInfo info;
        int order;
    }

    private static class AppItem {
        PackageInfo info;
        String label;
        Drawable icon;
    }

    class PackageLoadTask extends AsyncTask<Void, Void, PackageLists> {

        @Override
        protected PackageLists doInBackground(Void... voids) {
            return loadPackages(voids);
        }

        @Override
        protected void onPostExecute(PackageLists packageLists) {
            applyResult(packageLists);
        }

        /**
         * Runs on the UI thread before each load, showing the loading wheel and hiding the
         * empty-list tip.
         */
        @Override
        protected void onPreExecute() {
            loadingLayout.setVisibility(View.VISIBLE);
            emptyTipLayout.setVisibility(View.GONE);
            headText.setVisibility(View.VISIBLE);
            contentLine.setVisibility(View.VISIBLE);
        }

        protected PackageLists loadPackages(Void... voids) {
            return buildPackageLists();
        }

        /**
         * Runs on the UI thread. The new lists replace the old ones wholesale, so in-place edits
         * made by onPackageChanged during the load are discarded.
         */
        protected void applyResult(PackageLists packageLists) {
            super.onPostExecute(null);
            visiblePackages = packageLists.installed;
            recommendedItems = packageLists.recommended;
            otherPackages = packageLists.others;
            recommendedCount = recommendedItems.size();
            otherCount = otherPackages.size();
            // With no recommendations the toggle would hide nothing, so the others are always
            // shown. For example, 0 recommended and 6 others give a visiblePackages of 6 with the
            // toggle as row 0. A collapsed state with recommendations leaves the others out until
            // the toggle is tapped.
            if (recommendedCount == 0 || expanded) {
                for (PackageInfo packageInfo : otherPackages) {
                    visiblePackages.add(packageInfo);
                }
                expanded = true;
                headerText.setVisibility(View.GONE);
            }
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.GONE);
            }
            listAdapter.notifyDataSetChanged();
            packageList.setVisibility(View.VISIBLE);
            needRefresh = packageLists.tooFew;

            // A short list shows the empty-list tip and hides the head text and divider; otherwise
            // the reverse.
            if (packageLists.tooFew) {
                emptyTipLayout.setVisibility(View.VISIBLE);
                StatisticsReporter.reportAddPackageListEmptyShown();
                headText.setVisibility(View.GONE);
                contentLine.setVisibility(View.GONE);
            } else {
                emptyTipLayout.setVisibility(View.GONE);
                headText.setVisibility(View.VISIBLE);
                contentLine.setVisibility(View.VISIBLE);
            }
        }

    }
}
