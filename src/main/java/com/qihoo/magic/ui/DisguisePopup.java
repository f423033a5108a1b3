/*
 * Shows a popup where the user picks one of ten bundled disguise icons or a custom picture for a
 * package and types a display name, then saves or resets that disguise. loadItems builds the icon
 * list from the DisguiseInfo, and initViews inflates the layout and routes its clicks to onClick.
 * The grid's click handler and setCustomIcon both write the shared selectedIndex, which
 * saveDisguise reads. Saving writes the icon through DisguiseIcons or CustomIconHelper, stores
 * "name,tag" in the "disguise_list" preferences, rewrites the launcher shortcut and notifies the
 * callback. Every dismiss deletes the temporary custom icon.
 */
package com.qihoo.magic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.disguise.CustomIconHelper;
import com.qihoo.magic.disguise.DisguiseIcons;
import com.qihoo.magic.disguise.DisguiseInfo;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.ui.common.layout.CommonListRow1;

import java.util.ArrayList;
import java.util.List;

import magic.AppUtils;
import magic.ShortcutProducer;
import magic.ShortcutProducerFactory;
import magic.StatisticsReporter;

/**
 * 应用伪装设置弹窗
 */

class DisguisePopup extends PopupWindow implements TextWatcher, View.OnClickListener, PopupWindow.OnDismissListener {

    /**
     * Root of the inflated layout; setCustomIcon looks up its image view through this, so it must
     * be set before setCustomIcon runs.
     */
    private View contentView;

    private EditText editText;
    private LinearLayout buttonLayout;
    private ImageView clearButton;
    private Button confirmButton;

    private DisguiseAdapter gridAdapter;
    private DisguiseCallback callback;

    private Context context;

    private String packageName;
    private String defaultName;

    /**
     * One Toast is kept and its text replaced, so repeated validation messages update a single
     * toast instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Always ten entries; index i holds tag "disguise_icon_" + (i + 1).
     */
    private List<DisguiseItem> iconItems = new ArrayList<>();
    private ShortcutProducer shortcutManager = null;
    /**
     * -1 means nothing chosen, 0 to 9 a grid entry, 10 the custom picture. Choosing the third grid
     * icon sets 2.
     */
    private int selectedIndex = -1;
    private DisguiseInfo disguiseInfo;

    DisguisePopup(Context context, DisguiseInfo disguiseInfo) {
        super(context);
        this.context = context;
        this.disguiseInfo = disguiseInfo;
        // loadItems must come first: initViews reads packageName and defaultName and builds the
        // adapter over iconItems, which loadItems fills.
        loadItems();
        initViews();
    }

    /** 读取伪装图标数据 */
    private void loadItems() {
        packageName = disguiseInfo.getPackageName();
        defaultName = disguiseInfo.getDefaultName();
        for (int i = 1; i <= 10; ++i) {
            String goodName = "disguise_icon_" + String.valueOf(i);
            // The entry matching the saved tag is marked and uses the DisguiseInfo's own drawable.
            // A saved tag of "disguise_icon_3" gives selectedIndex 2 at i = 3.
            boolean selected = goodName.equals(disguiseInfo.getIconTag());
            Drawable icon;
            if (selected) {
                selectedIndex = i - 1;
                icon = disguiseInfo.getIcon();
            } else {
                icon = DisguiseIcons.loadIcon(goodName);
            }
            iconItems.add(new DisguiseItem(icon, goodName, selected));
        }
    }

    /** 初始化视图 */
    private void initViews() {
        // Inflated with the application context and no parent, so the popup's own width and height
        // settings below define its size.
        contentView = LayoutInflater.from(DockerApplication.getAppContext())
                .inflate(R.layout.layout_pop_window, null);

        GridView gridView = (GridView) contentView.findViewById(R.id.disguise_gridview);
        Drawable drawable = new ColorDrawable(0x00ffffff);
        CommonListRow1 customIcon = (CommonListRow1) contentView.findViewById(R.id.custom_icon);
        gridAdapter = new DisguiseAdapter();
        editText = (EditText) contentView.findViewById(R.id.disguise_edit);

        buttonLayout = (LinearLayout) contentView.findViewById(R.id.disguise_button_layout);
        clearButton = (ImageView) contentView.findViewById(R.id.button_clear);
        confirmButton = (Button) contentView.findViewById(R.id.confirm_button);

        gridView.setAdapter(gridAdapter);
        customIcon.setRightView(R.layout.layout_custom_view);

        customIcon.setOnClickListener(this);
        editText.addTextChangedListener(this);
        clearButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        contentView.findViewById(R.id.disguise_confirm_button).setOnClickListener(this);
        contentView.findViewById(R.id.disguise_reset_button).setOnClickListener(this);
        contentView.findViewById(R.id.cancel_region).setOnClickListener(this);
        setOnDismissListener(this);

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.PopupAnimation);
        setBackgroundDrawable(drawable);
        showCustomName(disguiseInfo.getCustomName());
        // A custom icon already saved for this package makes setCustomIcon set selectedIndex to
        // 10, replacing any grid index chosen in loadItems.
        setCustomIcon(CustomIconHelper.loadIcon(packageName));
    }

    @Override
    public void onClick(View v) {
        // Fetched on every click, though only the save and reset paths use it.
        SharedPreferences preferences = Pref.getSharedPreferences("disguise_list");
        switch (v.getId()) {
            // showCustomName shows only one of these two buttons at a time, and both lead to the
            // same save path.
            case R.id.confirm_button:
            case R.id.disguise_confirm_button:
                saveDisguise(preferences);
                StatisticsReporter.reportSimpleEvent("add_shortcut_success_confirm");
                break;
            case R.id.cancel_region:
                dismiss();
                break;
            case R.id.button_clear:
                editText.setText("");
                break;
            case R.id.custom_icon:
                pickImage();
                StatisticsReporter.reportSimpleEvent("click_custom_icon_button");
                break;
            case R.id.disguise_reset_button:
                resetDisguise(preferences);
                break;
            default:
                break;
        }
    }

    /**
     * Asks for any image with request code 4, so the result goes to the hosting Activity's
     * onActivityResult. Nothing happens when the context is not an Activity, and a launch failure
     * such as no picker app is ignored.
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        if (context instanceof Activity) {
            Activity launcher = (Activity) context;
            try {
                launcher.startActivityForResult(intent, 4);
            } catch (Exception ignored) {
            }
        }
    }

    /** 保存新设置的伪装名和图标，并更新快捷方式 */
    private void saveDisguise(SharedPreferences preferences) {
        // Neither a grid icon nor a custom picture is chosen, so the user is told to pick one and
        // nothing is saved.
        if (selectedIndex == -1) {
            showToast(context, context.getResources().getString(R.string.disguise_edit_confirm));
            return;
        }
        String newName = editText.getText().toString();
        // An empty name or one equal to the default is stored as the default name. Any other name
        // whose AppUtils.getTextLength exceeds 5 is rejected with a hint.
        if (TextUtils.isEmpty(newName) || TextUtils.equals(newName, defaultName)) {
            newName = defaultName;
        } else if (AppUtils.getTextLength(newName) > 5.0) {
            showToast(context, context.getResources().getString(R.string.disguise_edit_hint));
            return;
        }
        String newTag;
        // A custom picture is stored under the package name itself as its tag.
        if (isCustomIconSelected()) {
            newTag = packageName;
        } else {
            newTag = iconItems.get(selectedIndex).name;
        }
        // Nothing changed and no freshly picked picture is pending, so the popup just closes. The
        // temp-icon check lets a newly picked picture save even when the tag is already the
        // package name.
        if (newName.equals(disguiseInfo.getCustomName())
                && newTag.equals(disguiseInfo.getIconTag())
                && !CustomIconHelper.iconExists("custom_temp_icon")) {
            dismiss();
        } else {
            // Read before saveIconPrefs overwrites disguiseInfo, because updateShortcut needs the
            // old name and icon.
            String oldName = disguiseInfo.getCustomName();
            String oldTag = disguiseInfo.getIconTag();
            Drawable oldIcon = disguiseInfo.getIcon();
            //应用新的伪装图标
            if (isCustomIconSelected()) {
                CustomIconHelper.saveCustomIcon(context, packageName);
            } else {
                DisguiseIcons.applyIcon(packageName, newTag);
            }
            // The old icon is removed only when the tag changed, so an icon applied just above
            // under the same tag is kept.
            if (!newTag.equals(oldTag)) {
                DisguiseIcons.removeIcon(packageName, oldTag);
            }
            // Read back after it was written above, so the shortcut and preferences get the icon
            // as stored.
            Drawable newIcon = DisguiseIcons.getIcon(packageName, newTag);
            saveIconPrefs(preferences, newName, newTag, newIcon);
            updateShortcut(packageName, oldName, oldIcon, newName, newIcon);
            if (callback != null) {
                callback.onChanged();
            }
            if (isCustomIconSelected()) {
                StatisticsReporter.reportSimpleEvent("add_custom_icon_success");
            } else {
                // Reported 1-based, so the first grid icon reports "1".
                StatisticsReporter.reportEvent("selected_icon_index", String.valueOf(selectedIndex + 1));
            }
            dismiss();
        }
    }

    /** 将伪装数据换成默认数据 */
    private void resetDisguise(SharedPreferences preferences) {
        // Reset removes the current icon, rewrites the shortcut with a null name and icon, and
        // clears the preference entry, because saveIconPrefs removes it when the icon is null.
        DisguiseIcons.removeIcon(packageName, disguiseInfo.getIconTag());
        updateShortcut(packageName, disguiseInfo.getCustomName(), disguiseInfo.getIcon(), null, null);
        saveIconPrefs(preferences, null, null, null);
        if (callback != null) {
            callback.onChanged();
        }
        dismiss();
    }

    /** 偏好设置中保存新设置的伪装名和伪装图标 */
    private void saveIconPrefs(@NonNull SharedPreferences preferences, String name, String tag, Drawable icon) {
        disguiseInfo.setCustomName(name);
        disguiseInfo.setIcon(icon);
        disguiseInfo.setIconTag(tag);
        // A null icon removes the package's entry. Otherwise the value is name and tag joined by a
        // comma, for example "Notes,disguise_icon_3".
        if (icon != null) {
            preferences.edit().putString(packageName, name + "," + tag).apply();
        } else {
            preferences.edit().remove(packageName).apply();
        }
    }

    private void updateShortcut(String key, String oldName, Drawable oldIcon, String newName, Drawable newIcon) {
        // Created on first use and reused for later calls.
        if (shortcutManager == null) {
            shortcutManager = ShortcutProducerFactory.createProducer(context);
        }
        // The shortcut is rewritten only when the producer needs no launcher permission or already
        // has a shortcut for this key. It is given the old name and icon first, then the new ones.
        if (!shortcutManager.needsLauncherPermission() || shortcutManager.isShortcutAdded(key)) {
            shortcutManager.addShortcut(key, oldName, oldIcon);
            shortcutManager.addShortcutChecked(packageName, newName, newIcon, 2, false);
        }
    }

    @Override
    public void onDismiss() {
        // Runs on every dismiss, including after a save. saveDisguise has already called
        // saveCustomIcon by then, so only an unsaved pick is lost.
        CustomIconHelper.clearTempIcon(context);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear button shows only while the field has text; INVISIBLE keeps its space in the
        // layout.
        if (s.length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /** 显示自定义名到 pop_window 输入框 */
    private void showCustomName(String name) {
        // A non-null custom name means a disguise exists, so the confirm-and-reset pair is shown.
        // Otherwise only the lone confirm button is shown and the field starts with the default
        // name.
        if (name != null) {
            editText.setText(name);
            confirmButton.setVisibility(View.INVISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);
        } else {
            editText.setText(defaultName);
            confirmButton.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.INVISIBLE);
        }
    }

    /** 显示提示 */
    private void showToast(Context context, String text) {
        // The first call binds the toast to the context passed in; later calls only swap its text.
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    /**
     * Clears the grid check mark and loads the temporary picked picture. If that picture exists,
     * setCustomIcon moves selectedIndex to 10; if not, the album placeholder is shown.
     */
    void refreshSelection() {
        setItemSelected(selectedIndex, false);
        gridAdapter.notifyDataSetChanged();
        setCustomIcon(CustomIconHelper.loadIcon("custom_temp_icon"));
    }

    /**
     * As a side effect, a non-null icon makes the custom picture the selection (index 10). A null
     * icon only shows the placeholder and leaves selectedIndex unchanged.
     */
    private void setCustomIcon(Drawable icon) {
        ImageView customIcon = null;
        if (contentView != null) {
            customIcon = (ImageView) contentView.findViewById(R.id.common_img_middle);
        }
        if (customIcon != null) {
            if (icon != null) {
                selectedIndex = 10;
                customIcon.setImageDrawable(icon);
            } else {
                customIcon.setImageResource(R.drawable.disguise_album_icon);
            }
        }
    }

    void setCallback(DisguiseCallback callback) {
        this.callback = callback;
    }

    /** 设置指定项的选中状态 */
    private void setItemSelected(int index, boolean value) {
        // Skips -1 and 10, which have no grid entry.
        if (index >= 0 && index < 10) {
            iconItems.get(index).selected = value;
        }
    }

    private boolean isCustomIconSelected() {
        return selectedIndex == 10;
    }

    /**
     * One grid cell; only its selected mark changes after creation.
     */
    private static final class DisguiseItem {
        private final Drawable icon;
        private final String name;
        private boolean selected;

        DisguiseItem(Drawable icon, String name, boolean selected) {
            this.icon = icon;
            this.name = name;
            this.selected = selected;
        }
    }

    /**
     * Renders iconItems in the grid and handles taps on each cell.
     */
    private final class DisguiseAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return iconItems.size();
        }

        @Override
        public Object getItem(int position) {
            return iconItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            if (convertView == null) {
                // The cell is inflated with no parent and its views are cached in an ItemHolder
                // stored as the view's tag.
                convertView = LayoutInflater.from(context).inflate(R.layout.disguise_item_view, null);
                holder = new ItemHolder();
                holder.picture = (ImageView) convertView.findViewById(R.id.picture);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.select);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            final DisguiseItem item = iconItems.get(position);
            holder.picture.setImageDrawable(item.icon);
            holder.selectIcon.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
            // A new listener is set on every bind, capturing this position and item. Tapping the
            // selected cell clears the choice to -1. Tapping another cell unmarks the old one,
            // marks this one, and drops any custom picture preview and temp file. For example,
            // with 2 selected, tapping 5 unmarks 2 and sets selectedIndex to 5.
            holder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.selected) {
                        item.selected = false;
                        selectedIndex = -1;
                    } else {
                        setItemSelected(selectedIndex, false);
                        item.selected = true;
                        selectedIndex = position;
                        setCustomIcon(null);
                        CustomIconHelper.clearTempIcon(context);
                    }
                    // Redraws every cell so the check marks match the new selection.
                    gridAdapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    private static final class ItemHolder {
        ImageView picture;
        ImageView selectIcon;
    }

    /**
     * Invoked after a save or reset has updated disguiseInfo and preferences, just before the
     * popup closes.
     */
    interface DisguiseCallback {
        void onChanged();
    }
}
