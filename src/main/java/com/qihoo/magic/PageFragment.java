/*
 * Shows one page of the home grid of apps and tiles, and handles taps and long presses on each
 * cell. onCreateView reads the page index from the arguments and pulls shared state from the
 * parent MainFragment: the adapter cache, the shortcut helper, the pending-launch map and the
 * pager data. It then builds or reuses an ItemAdapter for that page's slice of the item list. Taps
 * act on the cell view's tag type, and long presses on app cells open a popup for uninstall,
 * shortcut creation or icon disguise. Page 0 also drives a banner found in the activity layout,
 * and a runnable posted in onResume and removed in onPause may show a one-time hint popup.
 */
package com.qihoo.magic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.dralerio.helper.Log;
import com.qihoo.magic.disguise.DisguiseManager;
import com.qihoo.magic.toolbox.ToolBoxLayout;
import com.qihoo.magic.toolbox.ToolboxManager;
import com.qihoo.magic.toolbox.ToolboxLoader;
import com.qihoo.magic.ui.DisguiseIconActivity;
import com.qihoo.magic.view.banner.BannerPagerAdapter;
import com.qihoo.magic.view.banner.BannerView;
import com.qihoo.magic.view.ProgressViewHolder.IconProgressView;
import com.qihoo.magic.xposed.PluginDisplayInfo;
import com.qihoo.magic.xposed.XPosedListActivity;
import com.qihoo.magic.xposed.XposedStatementActivity;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.ipcpref.TaskHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import magic.AdViewData;
import magic.ApullAppAdManager;
import magic.AppEntry;
import magic.AppItem;
import magic.ConfirmDialog;
import magic.MultiFuncItem;
import magic.MultiFuncManager;
import magic.PackageUtil;
import magic.PluginLauncher;
import magic.ShortcutProducer;
import magic.StatisticsReporter;

public class PageFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private MainFragment parentFragment;
    /**
     * Page index read from the PAGE_NUMBER argument in onCreateView; a missing key gives 0 through
     * Bundle.getInt. Page 0 uses the banner layout and holds fewer items.
     */
    private int pageNumber;
    /**
     * Replaced in loadParentData by the parent's list, so cached adapters are shared by all pages
     * and outlive a recreated view. It is indexed by page number and may hold null gaps.
     */
    private List<ItemAdapter> adapterCache = new ArrayList<ItemAdapter>();
    /**
     * Passed to DisguiseManager when creating or deleting a home-screen shortcut for a plugin
     * package.
     */
    private ShortcutProducer disguiseManager;
    private MainFragment.MainPagerAdapter pageData;
    private ItemAdapter adapter;
    /**
     * Maps package name to progress view for plugins being started, and is taken from the parent.
     * While a key is present, onItemClick ignores taps on that app.
     */
    private Map<String, IconProgressView> pendingPackages = new HashMap<>();
    /**
     * Found in the activity's view hierarchy rather than this fragment's, and only for page 0. It
     * is cleared in onDestroy.
     */
    private BannerView banner;

    public PageFragment() {
    }

    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The banner is looked up in onStart because it lives in the activity layout. The null
        // check makes initBanner run once per fragment instance.
        if(pageNumber==0){
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if(banner == null){
                banner = (BannerView) activity.findViewById(R.id.banner_view);
                banner.initBanner(new BannerPagerAdapter(getChildFragmentManager()));
            }

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        pageNumber = getArguments().getInt("PAGE_NUMBER");
        View rootView;
        if (pageNumber == 0) {
            rootView = inflater.inflate(R.layout.fragment_main_banner, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_main, container, false);
        }
        GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
        gridView.setOnItemLongClickListener(this);
        gridView.setOnItemClickListener(this);

        // fetch shared data from the parent fragment
        loadParentData();

        // use existing adapter or create a new one
        if (pageNumber < adapterCache.size() && adapterCache.get(pageNumber) != null) {
            // On a cache hit the adapter is reused so the grid keeps its state. The lookup only
            // works because loadParentData has already swapped in the parent's list.
            adapter = adapterCache.get(pageNumber);
        } else {
            // Page 0 holds items 0–5, six cells leaving room for the banner, and page n ≥ 1 holds
            // nine items starting at 9n−3. For example, page 1 takes 6–14 and page 2 takes 15–23.
            // Both loops stop at the end of the list, so the last page may be short or empty.
            List<AppItem> pageItemList = new ArrayList<>();
            if (pageNumber == 0) {
                for (int i = 0; i < pageData.getItems().size() && i < 6; i++) {
                    pageItemList.add(pageData.getItems().get(i));
                }
            } else {
                int begin = pageNumber * 9 - 3;
                for (int i = begin; i < pageData.getItems().size() && i < (begin + 9); i++) {
                    pageItemList.add(pageData.getItems().get(i));
                }
            }
            adapter = new ItemAdapter(activity, pageItemList, this, pendingPackages);
            // Pads with nulls so set(pageNumber) is in range even when pages are created out of
            // order, such as page 2 before page 1.
            while (adapterCache.size() <= pageNumber) {
                adapterCache.add(null);
            }
            adapterCache.set(pageNumber, adapter);
        }
        gridView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Must run before the cache lookup in onCreateView. It casts the parent to MainFragment, so
     * this fragment only works nested inside one.
     */
    private void loadParentData() {
        parentFragment = (MainFragment) getParentFragment();
        adapterCache = parentFragment.getPageList();
        disguiseManager = parentFragment.getDisguiseHelper();
        pendingPackages = parentFragment.getIconProgressViews();
        pageData = parentFragment.getPagerAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("PlaceholderFragment", "onResume");
        // The one-second delay gives the grid time to lay out its cells before the hint code looks
        // up the first one.
        if(pageNumber==0 && banner != null){
            banner.refreshBanner();
        }
        TaskHandler.postDelayed(xposedTipRunnable,1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("PlaceholderFragment", "onPause");
        if(pageNumber==0 && banner !=null){
            banner.stopAutoScroll();
        }
        // Removing the pending runnable keeps the hint from running against a paused page.
        TaskHandler.removeCallbacks(xposedTipRunnable);
    }

    @Override
    public void onDestroy() {
        // Stops auto-scroll and drops the reference, so a new instance looks the banner up again.
        if(banner != null){
            banner.stopAutoScroll();
            banner = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The cell's tag decides the action; a tag of any other type does nothing.
        if (view.getTag() instanceof PluginDisplayInfo) {
            // For the plugin-list tile, the preference p_k_s_x_s (default true) opens the
            // statement screen in interactive mode. Once that preference is false, the list screen
            // opens directly.
            if (!Pref.getSharedPreferences(null).getBoolean("p_k_s_x_s", true)) {
                Intent intent = new Intent(activity, XPosedListActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(activity, XposedStatementActivity.class);
                intent.putExtra("is_interactive", true);
                startActivity(intent);
            }
            StatisticsReporter.reportSimpleEvent("xp_main_entry_click");
        } else if(view.getTag() instanceof  AdViewData){
            AdViewData item =  (AdViewData) view.getTag();
            ApullAppAdManager.getInstance().onAdClicked(getActivity(),item);
        } else if(view.getTag() instanceof  MultiFuncItem){
            MultiFuncItem item = (MultiFuncItem) view.getTag();
            MultiFuncManager.getInstance().openItem(activity,item);
        } else if(view.getTag() instanceof ToolboxManager){
            StatisticsReporter.reportSimpleEvent("click_toolbox");
            showToolBox(view, (ToolboxManager) view.getTag());
        }else if (view.getTag() instanceof AppEntry) {
            AppEntry item = (AppEntry) view.getTag();
            // An app entry without a package name cannot be launched. An entry already in
            // pendingPackages is mid-start, so a repeat tap is dropped.
            if (item.packageInfo == null || TextUtils.isEmpty(item.packageInfo.packageName)) {
                return;
            }
            // disable click event when starting
            if (pendingPackages.get(item.packageInfo.packageName) != null) {
                return;
            }
            PluginLauncher.launchPlugin(activity, item.packageInfo);
        }
    }

    private void showToolBox(View v,ToolboxManager mToolbox){
        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing())
            return;

        // Shows the toolbox overlay and its background, refreshes toolbox items when the manager
        // asks, then scales the overlay in from the tapped cell.
        View toolBoxBg = activity.findViewById(R.id.toolbox_bg);
        ToolBoxLayout toolboxLayout = (ToolBoxLayout)getActivity().findViewById(R.id.toolbox);
        if(toolboxLayout != null){
            toolboxLayout.setMainPage(activity);
            toolboxLayout.setVisibility(View.VISIBLE);
            toolBoxBg.setVisibility(View.VISIBLE);
            toolboxLayout.clearAnimation();
            // A due refresh records the new timestamp, resets the loader and redraws this page's
            // grid so the tile picks up fresh content.
            if(mToolbox.needsRefresh()){
                mToolbox.saveTimestamp();
                ToolboxLoader.reset();
                adapter.notifyDataSetChanged();
            }
            // The parent's toolBoxLocation array is filled in place, so the parent sees the pivot
            // used here; getLocationInWindow writes x then y.
            int []location = ((MainFragment)getParentFragment()).toolBoxLocation;
            GridView gridView = (GridView)v.findViewById(R.id.grid_view);
            gridView.getLocationInWindow(location);
            // Shifts the pivot up by the cell's measured height. For example, an inner grid at
            // (40, 900) in a 300-px-tall cell gives pivot (40, 600). ScaleAnimation treats these
            // pivots as absolute pixels and grows the overlay from zero to full size over 500 ms.
            location[1] -= v.getMeasuredHeight();
            ScaleAnimation anim = new ScaleAnimation(0,1,0,1,location[0],location[1]);
            anim.setDuration(500);
            toolboxLayout.startAnimation(anim);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View viewItem, int position, long id) {
        // Only app cells get the popup; for others the long press is left unconsumed.
        if (!(viewItem.getTag() instanceof AppEntry)) {
            return false;
        }
        // The popup is placed at the cell's on-screen centre. For example, a 200×240 cell at (100,
        // 500) shows it at (200, 620).
        int[] screenPos = new int[2];
        viewItem.getLocationOnScreen(screenPos);
        int itemX = screenPos[0];
        int itemY = screenPos[1];
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        PopupWindow popup = createPopupWindow(activity, (AppEntry) viewItem.getTag(), parent);
        popup.showAtLocation(viewItem, Gravity.NO_GRAVITY, itemX + viewItem.getMeasuredWidth() / 2,
                itemY + viewItem.getMeasuredHeight() / 2);
        StatisticsReporter.reportMainPopupwin();
        // Returning true consumes the long press so no item click follows it.
        return true;
    }
    /**
     * Carries the AppEntry it was opened for, so the button handlers and the uninstall callback
     * read the package from the popup.
     */
    private static class ItemPopupWindow extends PopupWindow {
        private AppEntry info = null;

        ItemPopupWindow(View contentView, int width, int height,
                        boolean focusable) {
            super(contentView, width, height, focusable);
        }

        AppEntry getInfo() {
            return info;
        }

        void setInfo(AppEntry info) {
            this.info = info;
        }
    }

    /**
     * Builds, but does not show, the long-press popup with three actions. delete confirms and then
     * uninstalls the plugin, create_shortcut adds a shortcut, and go_disguise opens the disguise
     * screen.
     */
    protected PopupWindow createPopupWindow(@NonNull final Activity activity, AppEntry info, ViewGroup parent) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View contentView = layoutInflater.inflate(R.layout.pop_win, parent, false);
        final ItemPopupWindow popup = new ItemPopupWindow(
                contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popup.setInfo(info);
        // A touch that reaches the content view itself dismisses the popup. Returning false leaves
        // the event to normal handling.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popup.isShowing()) {
                    popup.dismiss();
                }
                return false;
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                final ConfirmDialog dialog = new ConfirmDialog(activity, "",
                        getString(R.string.dopen_uninstall_hit));
                dialog.prepare();
                dialog.setConfirmButton(getString(R.string.dopen_uninstall_comfirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The uninstall result may arrive off the main thread, so onFinished posts
                        // to the UI thread and re-checks the activity before touching views.
                        IPackageInstallCallback.Stub callback = new IPackageInstallCallback.Stub() {

                            @Override
                            public void onStarted(String packageName) throws RemoteException {

                            }

                            @Override
                            public void onProgress(String packageName, int progress) throws RemoteException {

                            }

                            @Override
                            public void onFinished(final String packageName, final boolean succeeded)
                                    throws RemoteException {
                                if (!activity.isFinishing()) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!activity.isFinishing()) {
                                                PackageInfo packageInfo = popup.getInfo().packageInfo;
                                                // The popup is dismissed whether or not removal
                                                // succeeded. Only success, with package info
                                                // present, deletes the shortcut, reports the removal
                                                // and reloads the app list.
                                                popup.dismiss();
                                                if (succeeded && packageInfo != null) {
                                                    // Shortcut deletion is skipped for packages that
                                                    // this PackageUtil check accepts.
                                                    if (!PackageUtil.isGoogleApp(packageInfo)) {
                                                        if (ReleaseConfig.forceInternational) {
                                                            Log.i("PlaceholderFragment", "delete shortCut:" + packageInfo.packageName);
                                                        }
                                                        DisguiseManager.deleteShortcut(disguiseManager, packageInfo.packageName);
                                                    }
                                                    StatisticsReporter.reportRemovePackageFromPopupwin(packageInfo.packageName);
                                                    // The parent reference may still be null, so it is
                                                    // fetched again before the list is reloaded with
                                                    // null and false.
                                                    if (parentFragment == null) {
                                                        parentFragment = (MainFragment) getParentFragment();
                                                    }
                                                    if ((parentFragment) != null) {
                                                        parentFragment.loadApps(null, false);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        // The dialog, callback and popup closures all share this popup instance,
                        // so the package name comes from its stored entry.
                        UserPluginHelper.removePlugin(activity, popup.getInfo().packageInfo.packageName, callback);
                    }
                });
                dialog.setNegativeButton(getString(R.string.dopen_uninstall_cancel), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                });
                dialog.show();
            }
        };
        contentView.findViewById(R.id.delete).setOnClickListener(listener);

        contentView.findViewById(R.id.create_shortcut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed first, so a null packageInfo just closes it without
                // creating a shortcut.
                popup.dismiss();
                PackageInfo packageInfo = popup.getInfo().packageInfo;
                if (packageInfo == null) {
                    return;
                }
                DisguiseManager.createShortcut(disguiseManager, packageInfo.packageName, 0, true);
            }
        });

        contentView.findViewById(R.id.go_disguise).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                if (!activity.isFinishing()) {
                    startDisguiseActivity(activity);
                }
            }
        });
        return popup;
    }

    /**
     * Start disguise activity
     *
     * @param activity parent activity
     */
    private void startDisguiseActivity(@NonNull Activity activity) {
        Intent intent = new Intent(activity, DisguiseIconActivity.class);
        // Collects package names from every AppEntry across all pages, not just this one, and
        // sends them as addedDataList. The result comes back under request code 2.
        ArrayList<String> pkgNames = new ArrayList<>();
        for (AppItem item : pageData.getItems()) {
            if (item instanceof AppEntry) {
                pkgNames.add(((AppEntry) item).packageInfo.packageName);
            }
        }
        intent.putStringArrayListExtra("addedDataList", pkgNames);
        startActivityForResult(intent, 2);
    }

    /**
     * Posted with a one-second delay by onResume and removed by onPause.
     */
    private Runnable xposedTipRunnable = new Runnable() {
        @Override
        public void run() {
            showXposedStartTips();
        }
    };

    private void showXposedStartTips() {
        Log.i("PlaceholderFragment","showXposedStartTips");
        // The hint shows only once. After a tap on it or a touch outside it sets
        // show_start_xposed_guide to false, this returns at once.
        if(!Pref.getSharedPreferences(null).getBoolean("show_start_xposed_guide",true)){
            if (ReleaseConfig.forceInternational) {
                android.util.Log.d("PlaceholderFragment", "showXposedStartTips: xposed tip has already shown before");
            }
            return;
        }
        Object xposedBeans = null;
        // Considered only when the pager reports exactly one page with a non-null first item. The
        // hint anchors to the text view of the grid's first visible cell, and any missing piece
        // silently skips it.
        if (pageData.getCount() == 1) {
            xposedBeans = pageData.getItem(0);
        }
        if (null == xposedBeans) {
            return;
        }
        GridView gridView = (GridView) getView().findViewById(R.id.gridview);
        if (null == gridView) {
            return;
        }
        View firstItem = gridView.getChildAt(0);
        if (null == firstItem) {
            return;
        }
        final View title = firstItem.findViewById(com.qihoo360.newssdk.R.id.text);
        if (null == title) {
            return;
        }

        View popup = LayoutInflater.from(getActivity()).inflate(R.layout.layout_show_tips, null, false);
        TextView xposedStartTv = (TextView) popup.findViewById(R.id.hint_txt);
        xposedStartTv.setText(R.string.xposed_plugin_hot);
        final PopupWindow popupWindow = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.ShowTipsAnimation);
        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                Pref.getSharedPreferences(null).edit().putBoolean("show_start_xposed_guide",false).apply();
            }
        });

        // Non-focusable but outside-touchable, so touches elsewhere still reach the app and arrive
        // at the interceptor as ACTION_OUTSIDE. The interceptor returns false either way, so
        // default popup handling still runs.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    Pref.getSharedPreferences(null).edit().putBoolean("show_start_xposed_guide", false).apply();
                    return false;
                } else {
                    return false;
                }
            }
        });

        int location[] = new int[2];
        title.getLocationOnScreen(location);
        int xoff = 0;
        int yoff = 0;
        // Measuring with an unspecified size computes the popup content's natural size before
        // showing.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        popup.measure(spec, spec);
        // A view with no window token cannot anchor a popup, so the hint is skipped while the
        // title is detached.
        if (title.getWindowToken() != null) {
            popupWindow.showAsDropDown(title, xoff, yoff);
        }
    }
}
