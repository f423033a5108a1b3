/*
 * Shows a grid of launchable apps installed in the plugin host, followed by recommended toolbox
 * entries held by a ToolboxManager. A background scan fills the items list and toolboxManager,
 * then refreshes the adapter on the UI thread. The adapter serves items first and toolbox entries
 * after them, and tags each cell with its object for the click handlers. A tap launches, installs
 * or downloads an app. A long press opens a delete popup that asks for confirmation before
 * removing the plugin. The changed flag records removals and updates; setMainPage clears it.
 */
package com.qihoo.magic.toolbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.dralerio.helper.Log;
import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo.msdocker.report.MSReporter;

import java.io.Closeable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import magic.AppEntry;
import magic.AppItem;
import magic.ConfirmDialog;
import magic.PackageUtil;
import magic.PluginLauncher;
import magic.StreamUtils;

public class ToolBoxLayout extends LinearLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    public static final String TAG = ToolBoxLayout.class.getSimpleName();
    /**
     * Activity used to launch plugins; it is null until setMainPage is called.
     */
    private Activity activity;
    private ToolboxManager toolboxManager;
    private ToolBoxAdapter adapter;
    /**
     * Set by removePlugin and markUpdated, cleared by setMainPage, and read through isChanged.
     */
    private boolean changed;
    /**
     * Replaced as a whole on the UI thread after each scan, never filled in place, so the adapter
     * only ever sees a complete list.
     */
    private List<AppEntry> items = new ArrayList<AppEntry>();

    public ToolBoxLayout(Context context) {
        super(context);
        initView(context);
    }

    public ToolBoxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ToolBoxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setMainPage(Activity activity) {
        this.changed = false;
        this.activity = activity;
        // bRemove false also loads a second manager and copies it into toolboxManager once the
        // scan ends.
        loadItems(false);
    }

    public boolean isChanged() {
        return changed;
    }

    private void initView(Context context) {
        inflate(context, R.layout.tool_box_layout, this);
        GridView bigGridView = (GridView) findViewById(R.id.big_grid_view);
        bigGridView.setOnItemClickListener(this);
        adapter = new ToolBoxAdapter(context);
        // setOnClickListener makes the view clickable even with a null listener, so taps that miss
        // the grid stop at this layout.
        this.setOnClickListener(null);
        bigGridView.setAdapter(adapter);
        bigGridView.setOnItemLongClickListener(this);
        // Runs from every constructor, so a scan starts as soon as the view is inflated, before
        // any activity is set.
        loadItems(true);
    }

    public void removePlugin(Context context, final String pkg) {
        // A manager that deletes the entry triggers a full rescan. Otherwise the package is
        // searched in the installed-app list. pkg must be non-null because pkg.equals is called.
        boolean remove = toolboxManager != null ? toolboxManager.deleteToolbox(context, pkg) : false;
        if (remove) {
            this.changed = true;
            loadItems(false);
        } else if (items != null) {
            for (AppEntry item : items) {
                if (item.packageInfo != null && pkg.equals(item.packageInfo.packageName)) {
                    // Removing from the list inside the for-each is safe only because of the break
                    // below, which stops the loop before the iterator runs again.
                    items.remove(item);
                    InputStream deleteInput = null;
                    try {
                        deleteInput = ToolboxLoader.openDeleteList(context);
                        ToolboxManager deleteManager = ToolboxLoader.parse(context, deleteInput, false, false);
                        ToolboxManager.ToolboxItem deleteItem = new ToolboxManager.ToolboxItem();
                        deleteItem.pkg = pkg;
                        deleteManager.addItem(deleteItem);
                        // Adds the package to the stored delete list so it stays hidden; the input
                        // stream is closed in finally even if parsing or saving throws.
                        deleteManager.saveToFile(context, true, "del_tb.json");
                    } finally {
                        StreamUtils.closeQuietly((Closeable) deleteInput);
                    }
                    this.changed = true;
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    public void markUpdated(String pkg) {
        if (toolboxManager != null) {
            // A non-null return means the package was present, so only a real removal marks the
            // layout changed and redraws it.
            if (toolboxManager.removePkg(pkg) != null) {
                this.changed = true;
                adapter.notifyDataSetChanged();
            }
        }
    }

    public boolean isRed(String pkg) {
        // toolboxManager is assigned by the scan thread, so this needs the first load to have
        // finished.
        return toolboxManager.isInstalled(pkg);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object itemObj = view.getTag();
        if (itemObj instanceof ToolboxManager.ToolboxItem) {
            ToolboxManager.ToolboxItem item = (ToolboxManager.ToolboxItem) itemObj;
            // A toolbox entry whose progress is between 0 and 99 is still downloading and gets no
            // popup. Returning false lets the press fall through to a normal click.
            if (item.progress < 100 && item.progress >= 0) {
                return false;
            }
        } else if (!(itemObj instanceof AppEntry)) {
            return false;
        }
        // The cast relies on both ToolboxItem and AppEntry being AppItems.
        final AppItem info = (AppItem) itemObj;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        PopupWindow popupWindow = this.createPopupWindow(info, null);
        // Gravity 0 places the popup at the view's center on screen. For example, a view at (100,
        // 200) measuring 80 by 80 gives (140, 240).
        popupWindow.showAtLocation(view, 0,
                location[0] + view.getMeasuredWidth() / 2, location[1] + view.getMeasuredHeight() / 2);
        return true;
    }

    private void loadItems(final boolean bRemove) {
        Log.i(TAG, "startLoad:" + bRemove);
        // Package queries and icon loading run off the UI thread. getContext is cast to Activity,
        // so the layout must be inflated with an Activity context.
        Thread t = new Thread("ToolboxScanner") {
            @Override
            public void run() {
                final Activity context = (Activity) getContext();
                if (context != null) {
                    toolboxManager = ToolboxLoader.load(context);
                    List<PackageInfo> packageInfos = UserPluginHelper.getInstalledPackages(context);
                    final List<AppEntry> newItems = new ArrayList<AppEntry>();
                    List<PackageInfo> infos = new ArrayList<PackageInfo>();
                    Intent resolver = new Intent(Intent.ACTION_MAIN);
                    resolver.addCategory(Intent.CATEGORY_LAUNCHER);
                    for (PackageInfo packageInfo : packageInfos) {
                        resolver.setPackage(packageInfo.packageName);
                        List<ResolveInfo> list = LanroVex.pluginManager().queryIntentActivities(resolver, null, 0);
                        // Keeps only plugin packages that have a launcher activity and are not
                        // Google apps.
                        if (list != null && list.size() > 0 && !PackageUtil.isGoogleApp(packageInfo)) {
                            infos.add(packageInfo);
                        }
                    }
                    for (PackageInfo info : infos) {
                        Log.i(TAG, "toolbox load:" + info.packageName);
                        // A package also installed on the device itself is skipped, so only
                        // plugin-only apps appear as entries.
                        if (!PackageUtil.isPackageInstalled(context, info.packageName)) {
                            Log.i(TAG, "toolbox add plugin:" + info.applicationInfo.publicSourceDir);
                            AppEntry appEntry = new AppEntry(context, info, info.applicationInfo.publicSourceDir);
                            appEntry.icon = ToolboxLoader.loadPackageIcon(context, info);
                            newItems.add(appEntry);
                        }
                    }
                    // For a reload, a second copy is read here and merged into toolboxManager on
                    // the UI thread; the initial load from initView skips this.
                    final ToolboxManager toolboxManagerLoad = bRemove ? null : ToolboxLoader.load(context);
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToolBoxLayout toolBoxLayout = ToolBoxLayout.this;
                            Activity currentContext = (Activity) toolBoxLayout.getContext();
                            // Nothing is published if the activity is gone or finishing, so a scan
                            // that ends late does not touch a dead UI.
                            if (currentContext == null || currentContext.isFinishing()) {
                                return;
                            }
                            items = newItems;
                            if (toolboxManagerLoad != null) {
                                toolboxManager.copyFrom(toolboxManagerLoad);
                            }
                            Log.i(ToolBoxLayout.TAG, "startLoad: notify changed");
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
        t.start();
    }

    protected PopupWindow createPopupWindow(final AppItem appItem, ViewGroup parent) {
        // With a null parent, inflate returns the popup layout's own root. The final true makes
        // the popup focusable.
        View popupContent = inflate(this.getContext(), R.layout.pop_win_toolbox, parent);
        final PopupWindow popup = new PopupWindow(popupContent, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);
        popupContent.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch that reaches the content view closes the popup; returning false leaves
                // the event unconsumed.
                if (popup.isShowing()) {
                    popup.dismiss();
                }
                return false;
            }
        });
        View delete = popupContent.findViewById(R.id.delete);
        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                final String pkg;
                // Type 5 is handled as a toolbox entry. Negative progress removes it at once
                // without asking; progress from 0 to 99 does nothing; 100 or more goes on to the
                // confirm dialog.
                if (appItem.getType() == 5) {
                    long progress = ((ToolboxManager.ToolboxItem) appItem).progress;
                    pkg = ((ToolboxManager.ToolboxItem) appItem).pkg;
                    if (progress < 0) {
                        removePlugin(ToolBoxLayout.this.getContext(), pkg);
                        return;
                    } else if (progress < 100) {
                        return;
                    }
                } else {
                    PackageInfo packageInfo = ((AppEntry) appItem).packageInfo;
                    // An app entry without package info cannot be named, so nothing is removed.
                    if (packageInfo == null) {
                        return;
                    } else {
                        pkg = packageInfo.packageName;
                    }
                }
                final ConfirmDialog dialog = new ConfirmDialog(ToolBoxLayout.this.getContext());
                dialog.setMessage(R.string.dopen_uninstall_hit);
                dialog.hideTitle();
                dialog.setConfirmText(R.string.dopen_uninstall_comfirm);
                dialog.setConfirmListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        new IPackageInstallCallback.Stub() {
                            @Override
                            public void onStarted(String name) {
                            }

                            @Override
                            public void onProgress(String name, int progress) {

                            }

                            @Override
                            public void onFinished(String name, boolean success) {
                                Log.e(TAG, "Delete finish:" + name + "," + success);
                            }
                        };
                        // First updates this grid and the delete list, then asks UserPluginHelper
                        // to uninstall the plugin with a null callback.
                        removePlugin(ToolBoxLayout.this.getContext(), pkg);
                        UserPluginHelper.removePlugin(ToolBoxLayout.this.getContext(), pkg, null);
                    }
                });
                dialog.setCancelText(R.string.dopen_uninstall_cancel);
                dialog.setCancelListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        return popup;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // The tag is the AppEntry or ToolboxItem stored by the adapter's getView.
        Object it = view.getTag();
        if (it == null) {
            return;
        }
        if (it instanceof ToolboxManager.ToolboxItem) {
            final ToolboxManager.ToolboxItem item = (ToolboxManager.ToolboxItem) it;
            MSReporter.onEvent(this.getContext(), "click_toolbox_app", item.pkg, 1);
            // A finished download is launched only if the plugin manager knows the package.
            // Otherwise the code falls through to the dialog path below.
            if (item.progress == 100) {
                PackageInfo p = LanroVex.pluginManager().getPackageInfo(item.pkg, 0);
                if (p != null) {
                    PluginLauncher.launchPlugin(activity, p);
                    return;
                }
            }
            // Progress from 0 to 99 means a download is running, so only a toast is shown. Any
            // other value, including 100 with no installed plugin, clears the red mark and offers
            // install or download.
            if (item.progress >= 0 && item.progress < 100) {
                Toast.makeText(this.getContext(), R.string.update_screen_upgrade_notification_title, Toast.LENGTH_SHORT).show();
            } else {
                ToolboxManager toolboxManager = ToolboxLoader.getInstance(this.getContext());
                // The red mark is cleared in the shared ToolboxLoader instance and saved to
                // red_tb.json only when the package was marked.
                if (toolboxManager.removePkg(item.pkg) != null) {
                    toolboxManager.saveToFile(this.getContext(), true, "red_tb.json");
                    adapter.notifyDataSetChanged();
                }
                final ConfirmDialog dialog = new ConfirmDialog(this.getContext());
                dialog.setTitle(item.name);
                dialog.setMessage(item.msg);
                // A verified signature means the local package can be installed directly, so the
                // button and action switch to install; otherwise the app is downloaded.
                final boolean verify = item.verifySignature(view.getContext());
                dialog.setConfirmText(verify ? R.string.pendant_hit_ok : R.string.newssdk_app_download);
                OnClickListener listener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MSReporter.onEvent(ToolBoxLayout.this.getContext(), "download_toolbox_app", item.pkg, 1);
                        if (verify) {
                            item.install((Activity) view.getContext(), adapter);
                        } else {
                            item.download((Activity) view.getContext(), adapter);
                        }
                        dialog.dismiss();
                    }
                };
                dialog.setConfirmListener(listener);
                // The dialog is not shown on a finishing activity, but the red-mark update above
                // has already happened.
                if (!((Activity)view.getContext()).isFinishing()) {
                    dialog.show();
                }
            }
        } else if (it instanceof AppEntry) {
            AppEntry item = (AppEntry) it;
            if (item.packageInfo != null) {
                MSReporter.onEvent(this.getContext(), "click_toolbox_app", item.packageInfo.packageName, 1);
                // Installed plugin apps launch at once and then lose their red mark the same way
                // toolbox entries do.
                PluginLauncher.launchPlugin(activity, item.packageInfo);
                ToolboxManager toolboxManager = ToolboxLoader.getInstance(this.getContext());
                if (toolboxManager.removePkg(item.packageInfo.packageName) != null) {
                    toolboxManager.saveToFile(this.getContext(), true, "red_tb.json");
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class ToolBoxAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        private ToolBoxAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Installed apps come first, then toolbox entries. For example, 3 apps and 4 entries
            // give a count of 7, and position 5 maps to toolbox index 2. When toolboxManager is
            // null, positions never go past the app list.
            final int pluginCount = toolboxManager != null ? toolboxManager.size() : 0;
            return pluginCount + items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < items.size()) {
                return items.get(position);
            } else {
                ToolboxManager tbm = toolboxManager;
                return tbm.getItem(position - items.size());
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Object item = getItem(position);
            ImageView icon;
            TextView label;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tool_box_item_big, parent, false);
                icon = (ImageView) convertView.findViewById(R.id.image);
                label = (TextView) convertView.findViewById(R.id.txt);
                // The label is made visible only on fresh inflation; recycled cells keep the
                // visibility they already have.
                label.setVisibility(View.VISIBLE);
            } else {
                icon = (ImageView) convertView.findViewById(R.id.image);
                label = (TextView) convertView.findViewById(R.id.txt);
            }
            final View red = convertView.findViewById(R.id.red_hot);
            if (item instanceof ToolboxManager.ToolboxItem) {
                ToolboxManager.ToolboxItem item2 = (ToolboxManager.ToolboxItem) getItem(position);

                final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
                // The bar shows only while progress is neither -1 nor 100; a value of 42, for
                // example, shows the bar at 42.
                if (item2.progress != -1 && item2.progress != 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress((int) item2.progress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
                icon.setImageDrawable(item2.icon);
                label.setText(item2.name);
                ToolboxManager tb = ToolboxLoader.getInstance(ToolBoxLayout.this.getContext());
                // Red dots are read from ToolboxLoader.getInstance, the same manager the click
                // handlers clear, not from the toolboxManager field.
                red.setVisibility(tb.containsPkg(item2.pkg) ? View.VISIBLE : View.GONE);
            } else if (item instanceof AppEntry) {
                AppEntry appEntry = (AppEntry) item;
                icon.setImageDrawable(appEntry.icon);
                label.setText(appEntry.label);
                // App entries are assumed to have package info here, unlike the null checks in the
                // click handlers.
                red.setVisibility(ToolboxLoader.getInstance(ToolBoxLayout.this.getContext()).containsPkg(((AppEntry) item).packageInfo.packageName) ? View.VISIBLE : View.GONE);
            }
            // The tag set here is what onItemClick and onItemLongClick read to decide what was
            // tapped.
            convertView.setTag(item);
            return convertView;
        }
    }
}
