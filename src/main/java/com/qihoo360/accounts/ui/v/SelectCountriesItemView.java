/*
 * Shows the selected country's name and code on a clickable row that opens the country picker, and
 * gives callers the code and number pattern, falling back to fixed values while the row is hidden.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import magic.CountryInfo;
import com.qihoo.magic.xposek.R;
import magic.AccountPageUtils;

public class SelectCountriesItemView extends BaseTitleLayout implements View.OnClickListener {

    private TextView countryText;
    private CountryInfo countryInfo;

    public SelectCountriesItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(this);
    }

    private void loadCountryInfo() {
        countryInfo = AccountPageUtils.getSelectedCountry(getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void showSelectedCountry() {
        // countryInfo is loaded only here, so while the row is visible, this must run before
        // getCountryCode or getPattern.
        loadCountryInfo();
        countryText = (TextView) findViewById(R.id.qihoo_accounts_select_country_show);
        countryText.setText(countryInfo.getName() + " " + countryInfo.getCode());
    }

    @Override
    public void onClick(View v) {
        openPage("select_countries", null);
    }

    public String getCountryCode() {
        // A hidden row, GONE or INVISIBLE, returns "+86" without touching countryInfo.
        return (getVisibility() == GONE || getVisibility() == INVISIBLE) ? "+86" : countryInfo.getCode();
    }

    public String getPattern() {
        // When the row is hidden, the pattern accepts optional leading whitespace followed by
        // exactly eleven digits.
        return (getVisibility() == GONE || getVisibility() == INVISIBLE) ? "\\s*[0-9]{11}" : countryInfo.getPattern();
    }
}
