/*
 * Shows a selectable list of countries with their dialing zones. The list is first filled from a
 * locally cached JSON list and then refreshed by a state-list request to the server. After
 * inflation the cache is parsed into the shared countries list, the ListView adapter is bound to
 * that same list, and the request's callback re-parses the reply and writes it back to the cache.
 * Tapping a row saves the chosen CountryInfo and notifies the hosting context when it is an
 * ErrorListener. The loading dialog appears only when no cached countries exist, and is dismissed
 * on success, on failure or when the page is shown.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import magic.AccountsEnvironment;
import magic.CountryInfo;
import magic.FormRequester;
import magic.GenericResponse;
import magic.ProfileCallback;
import magic.ProxyConfig;
import com.qihoo.magic.xposek.R;
import magic.AccountPageUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountrySelectView extends BaseTitleLayout implements ProfileCallback {
	/**
	 * Shared by the adapter and parseCountries and always filled in place rather than replaced, so
	 * the adapter reads the current rows after each notifyDataSetChanged.
	 */
	private List<CountryInfo> countries;
	private CountryAdapter adapter;
	private ListView listView;

	private Context context;
	private TextView titleView2;
	private LoadingDialogHelper loadingDialog;

	public CountrySelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		context = getContext();

		// Order matters: cached data is loaded before the adapter exists, and the network refresh
		// starts last, once the list view is bound.
		initCountryData();
		initViews();
		requestCountryList();
	}

	private void initCountryData() {
		if (countries == null) {
			countries = new ArrayList<CountryInfo>();
		}
		// A missing or unparseable cache leaves the list empty, which is what makes
		// requestCountryList show the loading dialog.
		try {
			parseCountries(AccountPageUtils.getCountryListJson(getContext()));
		} catch (JSONException e) {
		}
	}

	private void initViews() {
		titleView2 = (TextView) findViewById(R.id.qihoo_accounts_top_title);
		titleView2.setText(R.string.qihoo_accounts_select_countrys_top_title);
		listView = (ListView) findViewById(R.id.qihoo_accounts_select_country_list);
		adapter = new CountryAdapter();
		listView.setAdapter(adapter);
	}

	public void requestCountryList() {
		// With cached rows present the refresh runs without a dialog, and the cached list stays on
		// screen until the reply replaces it.
		if (countries == null || countries.size() <= 0) {
			loadingDialog = AccountPageUtils.createLoadingDialog(context, "", context.getString(R.string.qihoo_accounts_dialog_doing_get_country_list));
			loadingDialog.show();
		}
		FormRequester formRequester = new FormRequester(context.getApplicationContext(), AccountsEnvironment.getInstance(), context.getMainLooper(), this);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("language", getContext().getString(R.string.language)));
		// The reply is requested as a plain string, which onProfile reads back with getStringValue
		// and parses as a JSON array.
		formRequester.requestWithOptions("CommonAccount.getStateList", params, null, null, ProxyConfig.ParamsOptions.RESPONSE_STRING, "data");
	}

	private class CountryViewHolder {
		TextView nameText;
		TextView codeText;
	}

	private class CountryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return countries.size();
		}

		@Override
		public Object getItem(int position) {
			return countries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Standard holder reuse: a new row inflates the item layout and stores its holder in
			// the view tag, while a recycled row takes the holder back from the tag.
			CountryViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.qihoo_accounts_country_item_view, parent, false);
				holder = new CountryViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.qihoo_accounts_country_name);
				holder.codeText = (TextView) convertView.findViewById(R.id.qihoo_accounts_country_code);
				convertView.setTag(holder);
			} else {
				holder = (CountryViewHolder) convertView.getTag();
			}
			final CountryInfo country = countries.get(position);
			holder.nameText.setText(country.getState().trim());
			holder.codeText.setText(country.getZone().trim());

			// The listener is set again on every bind so a recycled row selects the country now at
			// its position, captured in the final local.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					selectCountry(country);
				}
			});
			return convertView;
		}
	}

	private void selectCountry(CountryInfo contry) {
		AccountPageUtils.saveCountry(getContext(), contry);

		// Only a context that implements ErrorListener is notified; otherwise the choice is just
		// saved.
		if (getContext() instanceof ErrorListener) {
			((ErrorListener) getContext()).onError();
		}
	}

	@Override
	public void onProfile(GenericResponse result) {
		AccountPageUtils.dismissDialog(context, loadingDialog);

		String data = result.getStringValue();
		try {
			parseCountries(data);
			// The cache is written only after parseCountries succeeds, so a reply that fails to
			// parse never replaces the stored list.
			AccountPageUtils.saveCountryJson(getContext(), data);
		} catch (Exception e) {
		}

	}

	@Override
	public void onResult(int resultCode, int reason, String message, GenericResponse info) {
		AccountPageUtils.dismissDialog(context, loadingDialog);
		// The loading dialog is closed before the error is shown, so it cannot stay open over the
		// error.
		AccountPageUtils.showError(context, 8, resultCode, reason, message);
	}

	/**
	 * Parses every item into a temporary list before touching the shared one, so a JSONException,
	 * for example one from an item lacking "pattern", leaves the previous rows intact. An input of
	 * two objects, each with state, zone and pattern, yields exactly two rows in array order.
	 */
	private void parseCountries(String json) throws JSONException {
		List<CountryInfo> tmpCuntries = new ArrayList<CountryInfo>();
		JSONArray array = new JSONArray(json);
		int length = array.length();
		for (int i = 0; i < length; i++) {
			JSONObject item = array.getJSONObject(i);
			CountryInfo country = new CountryInfo(item.getString("state"), item.getString("zone"), item.getString("pattern"));
			tmpCuntries.add(country);
		}
		countries.clear();
		countries.addAll(tmpCuntries);
		// The adapter is still null when this runs from initCountryData, because initViews has not
		// run yet.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onShow() {
		super.onShow();
		AccountPageUtils.dismissDialog(context, loadingDialog);
	}

}
