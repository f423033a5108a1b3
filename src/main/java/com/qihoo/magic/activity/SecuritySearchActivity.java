/*
 * Shows a search box with a grid of hot search words, and opens a search page for a word that is
 * typed or tapped. On create, a device with a network connection downloads the latest hot words on
 * a background task, and an offline device shows the list saved earlier. The task also falls back
 * to that saved list when the download is empty or does not parse, and it saves a good download
 * for next time. The grid adapter holds the sorted list and shows six words at a time, and the
 * refresh button pages through them.
 */
package com.qihoo.magic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.xposek.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import magic.AppUtils;
import magic.HotWord;
import magic.HotWordRepository;
import magic.HttpUtil;
import magic.StatisticsReporter;
import magic.TrackedActivity;

public class SecuritySearchActivity extends TrackedActivity implements OnClickListener {

	private static final boolean DEBUG = ReleaseConfig.DEBUG;
	private static final String TAG = DEBUG ? "SecuritySearchActivity" : SecuritySearchActivity
			.class
			.getSimpleName();

	private EditText searchEdit;
	private TextView commitText;
	private ImageView clearIcon;

	private GridView hotWordGrid;
	private HotWordAdapter hotWordAdapter;
	/**
	 * Set only when a download starts, so it stays null on the offline path; onDestroy cancels it.
	 */
	private HotWordLoadTask loadTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initViews();

		if (HttpUtil.isNetworkConnected(SecuritySearchActivity.this)) {
			loadHotWords();
		} else {
			showHotWords(HotWordRepository.readSavedHotWords());
		}
	}

	private void loadHotWords() {
		loadTask = new HotWordLoadTask();
		// Runs on the shared thread pool rather than the default serial executor, so it does not
		// queue behind other AsyncTasks in the process.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
	}

	private void initViews() {
		commitText = (TextView) findViewById(R.id.search_commit_tv);
		clearIcon = (ImageView) findViewById(R.id.search_cancel_iv);
		searchEdit = (EditText) findViewById(R.id.search_key_et);
		hotWordGrid = (GridView) findViewById(R.id.search_gv);
		// In international builds on a non-Chinese locale, the refresh bar and grid are hidden;
		// words are still loaded and bound, just not visible.
		if (ReleaseConfig.readInternationalFlag() && !AppUtils.isChineseLocale()) {
			findViewById(R.id.hot_refresh_bar).setVisibility(View.GONE);
			hotWordGrid.setVisibility(View.GONE);
		}

		clearIcon.setOnClickListener(this);
		commitText.setOnClickListener(this);
		findViewById(R.id.btn_refresh).setOnClickListener(this);
		Intent intent = getIntent();
		if (intent != null) {
			// This hint becomes the search key in submitSearch when the box is left empty.
			searchEdit.setHint(intent.getStringExtra("extra_hotword"));
		}

		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			private long lastClickTime = 0L;

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					long time = SystemClock.uptimeMillis();
					// Submits at most once per 250 ms of uptime, and a repeat inside that window
					// returns false, so the event is not consumed; with lastClickTime 1000, a
					// press at 1200 is ignored and one at 1250 submits.
					if (time - lastClickTime >= 250) {
						lastClickTime = time;
						result = submitSearch();
					}
				}
				return result;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask skips onPostExecute, so applyHotWords does not run after the
		// activity is destroyed.
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
			loadTask = null;
		}
		hotWordGrid.setAdapter(null);
	}

	/**
	 * Takes the typed text, or the hint if nothing was typed, trims it, and opens the search page
	 * only if something is left; it returns true only then. Text of three spaces counts as typed,
	 * so the hint is not tried, and trimming leaves nothing, giving false.
	 */
	private boolean submitSearch() {
		boolean result = false;

		String key = null;

		if (!TextUtils.isEmpty(searchEdit.getText())) {
			key = searchEdit.getText().toString();
		} else {
			if (!TextUtils.isEmpty(searchEdit.getHint())) {
				key = searchEdit.getHint().toString();
			} else {
				result = false;
			}
		}

		if (key != null) {
			key = key.trim();
			if (TextUtils.isEmpty(key)) {
				result = false;
			} else {
				HotWordRepository.openSearchPage(SecuritySearchActivity.this, key);
				result = true;
			}
		}

		return result;
	}

	private void showHotWords(List<HotWord> list) {
		// A null or empty list leaves the grid as it is.
		if (list == null || list.isEmpty()) {
			return;
		}

		// Sorts the caller's list in place by HotWord's own ordering.
		Collections.sort(list);

		// The adapter is created and attached on the first non-empty list; later lists only
		// replace its items.
		if (hotWordAdapter == null) {
			hotWordAdapter = new HotWordAdapter(this);
			hotWordAdapter.setItems(list);
			hotWordGrid.setAdapter(hotWordAdapter);
		} else {
			hotWordAdapter.setItems(list);
		}

		hotWordAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The cancel icon closes the screen; it does not clear the text.
			case R.id.search_cancel_iv:
				finish();
				break;
			case R.id.search_commit_tv:
				submitSearch();
				break;
			case R.id.btn_refresh:
				StatisticsReporter.reportSimpleEvent("click_hotword_refresh");
				// The adapter exists only after a non-empty list was shown, so before that a
				// refresh only reports the click.
				if (hotWordAdapter != null) {
					hotWordAdapter.rotate();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Holds one word's searchWord; an empty one makes the tap do nothing and report nothing.
	 */
	private class HotWordClickListener implements OnClickListener {

		private String keyword;

		HotWordClickListener(String keyword) {
			this.keyword = keyword;
		}

		@Override
		public void onClick(View v) {
			if (!TextUtils.isEmpty(keyword)) {
				StatisticsReporter.reportSimpleEvent("click_hotword");
				HotWordRepository.openSearchPage(SecuritySearchActivity.this, keyword);
			}
		}
	}

	private class HotWordAdapter extends BaseAdapter {

		private final List<HotWord> items = new ArrayList<>();
		private final LayoutInflater inflater;

		/**
		 * First index of the page shown; it is always a multiple of six.
		 */
		private int rotation = 0;

		public HotWordAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		// Moves on to the next page of six hot words, wrapping around
		void rotate() {
			// count is the number of whole pages, and rotation steps to the next page start, then
			// wraps to zero. With 18 items count is 3, so rotation goes 0, 6, 12, 0; with fewer
			// than 12 items it stays 0.
			int count = items.size() / 6;
			rotation = count > 0 ? (rotation / 6 + 1) % count * 6 : 0;
			notifyDataSetChanged();
		}

		void setItems(List<HotWord> items) {
			this.items.clear();
			this.items.addAll(items);
		}

		@Override
		public int getCount() {
			// Capped at six, so the grid shows one page, or every item when there are fewer.
			return Math.min(items.size(), 6);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			// Only TextViews are reused, and the styling below is applied once, when a view is
			// created.
			if (convertView instanceof TextView) {
				textView = (TextView) convertView;
			} else {
				textView = new TextView(SecuritySearchActivity.this);
				textView.setBackgroundResource(R.drawable.shape_search_hotword);
				textView.setTextColor(getResources().getColor(R.color.common_font_color_16));
				textView.setSingleLine(true);
				textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setGravity(Gravity.CENTER);
				int padding = (int)getResources().getDimension(R.dimen.padding_hotword);
				textView.setPadding(padding, padding, padding, padding);
			}

			// The listener is replaced on every bind because a reused view still carries the
			// previous word's listener; the grid shows title, but a tap searches searchWord.
			HotWord hotWord = items.get(rotation + position);
			textView.setText(hotWord.title);
			textView.setOnClickListener(new HotWordClickListener(hotWord.searchWord));

			return textView;
		}
	}

	private class HotWordLoadTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// A task cancelled before it starts returns null without downloading.
			if (isCancelled()) {
				return null;
			}

			return HotWordRepository.downloadLatestHotWords(DockerApplication.getAppContext());
		}

		@Override
		protected void onPostExecute(String result) {
			applyHotWords(result);
		}

		/**
		 * The do-while(false) block lets each failed check break out to the saved-list fallback. A
		 * good download is shown first and then saved as raw text.
		 */
		protected void applyHotWords(String result) {
			if (isFinishing() || isCancelled()) {
				return;
			}

			boolean succ = false;
			do {
				if (TextUtils.isEmpty(result)) {
					break;
				}

				List<HotWord> list = HotWord.parseList(result);
				if (list == null || list.size() <= 0) {
					break;
				}

				succ = true;
				showHotWords(list);

				HotWordRepository.saveHotWords(result);

			} while (false);

			if (!succ) {
				List<HotWord> list = HotWordRepository.readSavedHotWords();

				showHotWords(list);
			}
		}

	}
}
