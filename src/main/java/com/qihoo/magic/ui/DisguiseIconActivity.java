/*
 * Lists the apps whose package names arrive in the "addedDataList" extra, and lets the user edit
 * any row in a bottom popup. Each row pairs the app's real icon and label with its disguised icon
 * and name. The item list built in onCreate is the same list object the adapter reads, so edits
 * made through a DisguiseItem appear after notifyDataSetChanged. Choosing a custom image goes
 * through onActivityResult: a picked image is passed to a clip screen, and that screen's result
 * tells the open popup to refresh. Once any popup reports a change, leaving by the back button or
 * the back key returns RESULT_OK with "isChanged" set to true.
 */
package com.qihoo.magic.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.magic.disguise.ClipImageActivity;
import com.qihoo.magic.disguise.DisguiseFileUtils;
import com.qihoo.magic.disguise.DisguiseItem;
import com.qihoo.magic.disguise.UriUtils;
import com.qihoo.magic.xposek.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import magic.TrackedActivity;

public class DisguiseIconActivity extends TrackedActivity implements View.OnClickListener {

    /**
     * The most recently opened edit popup. Each edit click replaces it, and clip results and
     * onDestroy act only on this one.
     */
    private DisguisePopup editDialog;
    private List<DisguiseItem> items;
    private AppListAdapter adapter;

    /**
     * Set by a popup's change callback and never reset here, so one edit during the visit is
     * enough to report a change on exit.
     */
    private boolean iconChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disguise);
        ArrayList<String> addedDataList = getIntent().getStringArrayListExtra("addedDataList");
        // A missing extra gives an empty list, and so an empty screen rather than a failure.
        items = new ArrayList<>(addedDataList == null ? 0 : addedDataList.size());
        // Loading must come before initViews, because the adapter takes this list by reference
        // when it is built.
        loadPackages(addedDataList);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.disguise_back).setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.installed_packages_list);

        adapter = new AppListAdapter(items);
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4: image picked, 5: image clipped
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A result with no data is ignored.
                handlePickedImage(data.getData());
            }
        } else if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK && editDialog != null) {
                editDialog.refreshSelection();
            }
        }
    }

    private void handlePickedImage(Uri data) {
        if (data != null) {
            // The picked content URI is resolved to a file. If that fails, or no temporary output
            // file can be obtained, the pick is dropped and no clip screen opens.
            File path = UriUtils.toFile(this, getContentResolver(), data);
            if (path != null) {
                String picPath = path.getAbsolutePath();

                File outputFile = DisguiseFileUtils.getFile(this, "custom_temp_icon");
                if (outputFile != null) {
                    String outputPath = outputFile.getAbsolutePath();
                    // The clip screen reports back with request code 5, which lands in the branch
                    // above that refreshes the popup.
                    ClipImageActivity.startForResult(this, picPath, 5, outputPath);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.disguise_back:
                // Without a change the activity finishes with the default result, so the caller
                // can tell that nothing was edited.
                if (iconChanged) {
                    Intent intent = new Intent();
                    intent.putExtra("isChanged", true);
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
                break;
            case R.id.btn_edit:
                // The row's edit button carries its DisguiseItem as a tag, set in getView; any
                // other tag is ignored.
                Object tag = v.getTag();
                if (tag instanceof DisguiseItem) {
                    DisguiseItem item = (DisguiseItem) tag;
                    showEditDialog(item);
                }
                break;
        }
    }

    private void showEditDialog(DisguiseItem item) {
        if (item != null) {
            editDialog = new DisguisePopup(this, item);
            editDialog.setCallback(new DisguisePopup.DisguiseCallback() {
                @Override
                public void onChanged() {
                    iconChanged = true;
                    adapter.notifyDataSetChanged();
                }
            });
            // Anchored to the layout's root view, so the popup sits at the bottom center of the
            // screen.
            editDialog.showAtLocation((View) findViewById(R.id.disguise), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }


    private void loadPackages(ArrayList<String> addedDataList) {
        if(addedDataList != null){
            PackageManager pm = getPackageManager();
            if (pm != null) {
                for (String packageName : addedDataList) {
                    try {
                        // A package that can no longer be found throws NameNotFoundException and
                        // is skipped, so the list can be shorter than the extra. The remaining
                        // rows keep the extra's order.
                        PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);

                        Drawable icon = pm.getApplicationIcon(pkgInfo.applicationInfo);
                        String label = pm.getApplicationLabel(pkgInfo.applicationInfo).toString();

                        DisguiseItem item = new DisguiseItem(packageName, label, icon);
                        items.add(item);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private final class AppListAdapter extends BaseAdapter {
        /**
         * The constructor replaces this initial list with its argument, so the adapter shares the
         * activity's list.
         */
        private List<DisguiseItem> items = new ArrayList<>();

        AppListAdapter(List<DisguiseItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(DisguiseIconActivity.this).inflate(R.layout.layout_disguise_icon_item, parent, false);
                holder = new ViewHolder();

                holder.originIcon = (ImageView) convertView.findViewById(R.id.img_origin);
                holder.originName = (TextView) convertView.findViewById(R.id.name_origin);
                holder.editButton = (TextView) convertView.findViewById(R.id.btn_edit);
                holder.disguiseName = (TextView) convertView.findViewById(R.id.name_disguise);
                holder.disguiseIcon = (ImageView) convertView.findViewById(R.id.img_disguise);

                // The holder is stored on the row, so a recycled row skips the five findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DisguiseItem item = items.get(position);
            holder.originName.setText(item.getLabel());
            holder.originIcon.setImageDrawable(item.getOriginIcon());

            Drawable customIcon = item.getDisguiseIcon();
            // Rows with no disguise icon or name yet show the placeholder drawable and the
            // not-disguised string.
            if (customIcon == null) {
                holder.disguiseIcon.setImageResource(R.drawable.icon_not_disguise);
            } else {
                holder.disguiseIcon.setImageDrawable(customIcon);
            }

            String customName = item.getDisguiseName();
            if (customName == null) {
                customName = getString(R.string.not_disguise);
            }

            holder.disguiseName.setText(customName);
            // The tag is reset on every bind, because a recycled row's button would otherwise
            // still point at the item it showed before.
            holder.editButton.setTag(item);
            holder.editButton.setOnClickListener(DisguiseIconActivity.this);

            return convertView;
        }

        class ViewHolder {
            ImageView originIcon;
            TextView originName;
            TextView editButton;
            TextView disguiseName;
            ImageView disguiseIcon;
        }
    }

    @Override
    protected void onDestroy() {
        if (editDialog != null) {
            editDialog.dismiss();
            editDialog = null;
        }
        // Empties the list that is shared with the adapter.
        items.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Gives the same result as the back button in onClick, so both ways out report a change.
        if (iconChanged) {
            Intent intent = new Intent();
            intent.putExtra("isChanged", true);
            setResult(Activity.RESULT_OK, intent);
        }
        super.onBackPressed();
    }
}
