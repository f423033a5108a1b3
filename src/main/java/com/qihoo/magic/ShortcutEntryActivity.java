/*
 * Shows a full-screen grid of the packages flagged as private shortcuts in the history content
 * provider, drawn over the dimmed wallpaper, and launches a chosen one through JumpBridge. Each
 * onResume reloads the list on a background AsyncTask; the result replaces packageNames on the UI
 * thread and refreshes gridAdapter. A long press enters an edit mode that shows a remove button on
 * each cell, and tapping the background, a blank grid area or Back leaves it. Cell labels and
 * icons come from the disguise settings when set, otherwise from the installed package.
 */
package com.qihoo.magic;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.magic.activity.OtherActivity;
import com.qihoo.magic.databases.tables.HistoryTable;
import com.qihoo.magic.disguise.DisguiseManager;
import com.qihoo.magic.disguise.DisguiseInfo;
import com.qihoo.magic.ui.ShortcutEntryGridView;
import com.qihoo.magic.view.RoundCornerHelper;
import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;

import java.util.ArrayList;
import java.util.List;

import magic.ActivityUtils;
import magic.FileUtils;
import magic.ShortcutProducer;
import magic.ShortcutProducerFactory;
import magic.TrackedActivity;

public class ShortcutEntryActivity extends TrackedActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ShortcutEntryGridView.OnTouchBlankPositionListener {
	private static final String TAG = ShortcutEntryActivity.class.getSimpleName();

	/**
	 * Created in onCreate; the remove button in each grid cell uses it.
	 */
	private ShortcutProducer shortcutHelper;
	/**
	 * The list is only ever replaced as a whole, never changed in place. It starts empty, so the
	 * adapter reports zero items before the first load finishes.
	 */
	protected List<String> packageNames = new ArrayList<String>(0);

	/**
	 * Controls whether cells show their remove button; every change is followed by
	 * notifyDataSetChanged so visible cells redraw.
	 */
	private boolean editMode = false;
	
	private String disguiseName;
	
	private RoundCornerHelper superscriptDrawable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shortcut_entry);
		shortcutHelper = ShortcutProducerFactory.createProducer(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadShortcuts();
		// Runs on every resume, so listeners are set again and the wallpaper backdrop is rebuilt
		// to pick up wallpaper changes.
		initViews();

		disguiseName=this.getResources().getString(R.string.not_disguise);
	}

	private void initViews() {
		findViewById(R.id.activity_shortcut_entry).setOnClickListener(this);
		findViewById(R.id.shortcut_entry_btn_settings).setOnClickListener(this);
		ShortcutEntryGridView grid = (ShortcutEntryGridView) findViewById(R.id.grid_shortcut);
		grid.setAdapter(gridAdapter);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);
		grid.setOnTouchBlankPositionListener(this);
		
		Bitmap bcc = BitmapFactory.decodeResource(getResources(), R.drawable.main_grid_item_pkg_icon_superscript);
		superscriptDrawable = new RoundCornerHelper(bcc);
		// The superscript bitmap gets rounded corners of 6 dp, converted to pixels for this
		// display.
		superscriptDrawable.setCornerRadius(ActivityUtils.dip2px(this, 6.0f));

		WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
		Drawable wallpaperDrawable = wallpaperManager.getDrawable();
		if (wallpaperDrawable != null) {
			// In ARGB, an alpha of 0xBF layers a mostly opaque black over the wallpaper to dim it.
			ColorDrawable colorDrawable = new ColorDrawable(0xBF000000);
			Drawable[] layers = new Drawable[] { wallpaperDrawable, colorDrawable };
			LayerDrawable layerDrawable = new LayerDrawable(layers);
			// setBackground exists from API 16; older releases fall back to setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16) {
				findViewById(R.id.activity_shortcut_entry).setBackground(layerDrawable);
			} else {
				findViewById(R.id.activity_shortcut_entry).setBackgroundDrawable(layerDrawable);
			}
		}
	}
	
	private void loadShortcuts() {
		AsyncTask<Void, Void, List<String>> task = new AsyncTask<Void, Void, List<String>>() {

			@Override
			protected List<String> doInBackground(Void... params) {
				List<String> list = new ArrayList<String>();
				
				String[] projection = { "package_name" };
				// This builds the selection "private_shortcut=?" with the argument "1", and only
				// the package_name column is fetched.
				String selection = String.format("%s=?", "private_shortcut");
				String[] selectionArgs = { String.valueOf(1) };
				Cursor c = null;
				
				try {
					c = getContentResolver().query(HistoryTable.contentUri, projection, selection, selectionArgs, null);
					while (c != null && c.moveToNext()) {
						final String packageName = c.getString(0);
						// Rows with an empty or null package name are skipped.
						if (!TextUtils.isEmpty(packageName)) {
							list.add(packageName);
							if (ReleaseConfig.forceInternational) {
								Log.d(TAG, "add shortcut " + packageName);
							}
						}
					}
				} catch (Throwable e) {
					if (ReleaseConfig.forceInternational) {
						Log.e(TAG, "query shortcuts failed", e);
					}
					// Any failure returns null, which onPostExecute turns into an empty list; the
					// cursor is closed in finally either way.
					list = null;
				} finally {
					FileUtils.closeCursor(c);
				}
				return list;
			}
			
			@Override
			protected void onPostExecute(List<String> result) {
				if (result != null) {
					// Assigning here keeps every read and write of packageNames on the UI thread,
					// where the adapter reads it.
					packageNames = result;
				} else {
					packageNames = new ArrayList<String>(0);
				}
				if (gridAdapter != null) {
					gridAdapter.notifyDataSetChanged();
				}
			}
		};
		task.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!editMode) {
			String packageName = packageNames.get(position);
			Intent intent = new Intent();
			// The system package manager is tried first; the plugin manager is the fallback for
			// packages the system cannot launch.
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
			if (launchIntent == null) {
				launchIntent = LanroVex.pluginManager().getLaunchIntentForPackage(packageName);
			}
			if (launchIntent != null) {
				ComponentName com = launchIntent.getComponent();
				intent.setAction("com.qihoo.magic.action.shortcut");
				intent.setPackage(getPackageName());
				intent.setClass(this, JumpBridge.class);
				// The target component travels as a "package/class" string extra, and the intent
				// is routed explicitly to JumpBridge in this app's package.
				intent.putExtra("com.dralerio.droidplugin.target.ComponentName", com.getPackageName() + "/" + com.getClassName());
				if (ReleaseConfig.forceInternational) {
					Log.d(TAG, "start activity intent=" + intent.toString());
				}
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!editMode) {
			editMode = true;
			if (gridAdapter != null) {
				gridAdapter.notifyDataSetChanged();
			}
		}
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_shortcut_entry:
			exitEditMode();
			break;
		case R.id.shortcut_entry_btn_settings:
			startActivity(new Intent(ShortcutEntryActivity.this, OtherActivity.class));
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isHandled = false;
		// In edit mode, Back only leaves edit mode; default Back handling happens only when edit
		// mode is off.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (editMode) {
				exitEditMode();
				isHandled = true;
			}
		}
		if (!isHandled) {
			isHandled = super.dispatchKeyEvent(event);
		}
		return isHandled;
	}

	@Override
	public void onTouchBlank(MotionEvent event) {
		exitEditMode();
	}
	
	private void exitEditMode() {
		if (editMode) {
			editMode = false;
			if (gridAdapter != null) {
				gridAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The adapter reads packageNames directly, so a replaced list shows after
	 * notifyDataSetChanged.
	 */
	protected BaseAdapter gridAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return packageNames.size();
		}

		@Override
		public Object getItem(int position) {
			return packageNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ShortcutEntryActivity.this).inflate(R.layout.shortcut_gridview_item, parent, false);
			}
			View delete = convertView.findViewById(R.id.item_remove);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.picture);
			TextView textView = (TextView) convertView.findViewById(com.qihoo360.newssdk.R.id.text);
			ImageView superscriptView = (ImageView) convertView.findViewById(R.id.item_superscript);
			
			final String packageName = packageNames.get(position);
			
			final PackageManager packageManager = getPackageManager();
			final PackageInfo packageInfo;
			textView.setText(packageName);
			// A recycled cell is reset before the possible early return below, so no icon,
			// superscript or listener from the previous package lingers.
			imageView.setImageDrawable(null);
			superscriptView.setVisibility(View.INVISIBLE);
			delete.setOnClickListener(null);
			// Packages the system package manager doesn't know are returned showing only the
			// package name.
			try {
				packageInfo = packageManager.getPackageInfo(packageName, 0);
				if (packageInfo == null) {
					return convertView;
				}
			} catch (PackageManager.NameNotFoundException ex) {
				return convertView;
			}
			
			// 伪装配置
			DisguiseInfo info = DisguiseManager.getDisguiseUI(packageName);
			String disguiseName = info.label;
			Drawable disguiseDrawable = info.icon;
			
			// A non-empty disguise label overrides the application label.
			if (!TextUtils.isEmpty(disguiseName)) {
				textView.setText(disguiseName);
			} else {
				CharSequence label = packageInfo.applicationInfo.loadLabel(packageManager);
				textView.setText(label);
			}
			// The superscript is made visible only when the package's real icon is used, not a
			// disguise icon.
			if (disguiseDrawable != null) {
				imageView.setImageDrawable(disguiseDrawable);
				superscriptView.setVisibility(View.INVISIBLE);
			} else {
				imageView.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
				superscriptView.setVisibility(View.VISIBLE);
			}
			superscriptView.setImageDrawable(superscriptDrawable);
			
			delete.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
			// The remove button passes the package name to the shortcut producer's addShortcut
			// with null extras, then reloads the list from the provider.
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shortcutHelper.addShortcut(packageInfo.packageName, null, null);
					loadShortcuts();
				}
			});
			return convertView;
		}
	};

}
