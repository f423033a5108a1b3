/*
 * First step of a password reset by phone: the user enters a number, with a country picker when
 * overseas support is on, and the view asks the server to send an SMS code to it. On success the
 * masked number returned by the server is passed, together with the entered country code and
 * phone, through FindPwdByMobileCaptchaView.createArguments. This opens the captcha page with its
 * countdown already started. A requesting flag and loading dialog block repeated submissions and
 * are cleared by the callbacks or by the dialog's dismiss listener. A separate button hands the
 * default or typed number to the other recovery page.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import magic.AccountsEnvironment;
import magic.DeviceUtil;
import magic.FormRequester;
import magic.GenericResponse;
import magic.PhoneValidator;
import magic.ProfileCallback;
import magic.ProxyConfig;
import com.qihoo.magic.xposek.R;
import magic.AccountPageUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FindPwdByMobileView extends BaseTitleLayout implements View.OnClickListener {
	private static String sendSmsCodeAction = "CommonAccount.sendSmsCode";
	private SelectCountriesItemView countrySelector;
	private Button clearButton;
	private Context context;
	private EditText phoneInput;
	/**
	 * Set from the "default_phone_number" argument and preferred over the typed text by the
	 * other-methods button.
	 */
	private String defaultPhone;
	private boolean requesting;
	private LoadingDialogHelper submitDialog;
	private final LoadingDialogHelper.DialogDismissListener dismissListener = new LoadingDialogHelper.DialogDismissListener() {
		@Override
		public void onDismiss(Dialog d) {
			d.dismiss();
			requesting = false;
		}
	};

	public String getPhone() {
		return phoneInput.getText().toString();
	}

	public String getCountryCode() {
		return countrySelector.getCountryCode();
	}

	public FindPwdByMobileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		setTitle(R.string.qihoo_accounts_findpwd_by_mobile_title);
		bindViews();
		watchPhoneInput();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.findpwd_by_mobile_next) {
			submitPhone();
		} else if (id == R.id.findpwd_by_mobile_delete_tel) {
			phoneInput.setText(null);
			AccountPageUtils.clearFocus(phoneInput);
			AccountPageUtils.showKeyboard(context, phoneInput);
		} else if (id == R.id.findpwd_by_other_button) {
			// A non-empty default number wins even if the user typed a different one; the typed
			// text, trimmed, is used only when there is no default.
			String phone = defaultPhone;
			if (TextUtils.isEmpty(phone))
				phone = phoneInput.getText().toString().trim();
			AccountPageUtils.openOtherPage(context, phone);
		}
	}

	private void bindViews() {
		context = getContext();

		phoneInput = (EditText) findViewById(R.id.findpwd_by_mobile_text);

		phoneInput.setOnKeyListener(phoneKeyListener);

		clearButton = (Button) findViewById(R.id.findpwd_by_mobile_delete_tel);

		clearButton.setOnClickListener(this);// 删除phone
		findViewById(R.id.findpwd_by_mobile_next).setOnClickListener(this); // 下一步

		findViewById(R.id.findpwd_by_other_button).setOnClickListener(this);

		RelativeLayout phoneNumberInputArea = (RelativeLayout) findViewById(R.id.qihoo_accounts_findpwd_by_mobile_layout);
		// A touch anywhere in the phone row focuses the input and opens the keyboard; returning
		// false lets the touch continue to normal handling.
		phoneNumberInputArea.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AccountPageUtils.clearFocus(phoneInput);
				AccountPageUtils.showKeyboard(context, phoneInput);
				return false;
			}
		});
		countrySelector = (SelectCountriesItemView) findViewById(R.id.qihoo_accounts_select_country_item_view);
		updateCountryVisibility();
	}

	private void updateCountryVisibility() {
		// Also re-run from setArguments once the selector has been found, so the picker's
		// visibility follows supportOversea at that point.
		if (supportOversea) {
			countrySelector.setVisibility(View.VISIBLE);
		} else {
			countrySelector.setVisibility(View.GONE);
		}
	}

	private final View.OnKeyListener phoneKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean ret = false;
			// Enter hides the keyboard, moves the cursor to the end and submits the number, the
			// same as the next button.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				AccountPageUtils.hideKeyboard(context, phoneInput);
				final String text = phoneInput.getText().toString();
				phoneInput.setSelection(text.length());
				submitPhone();
				ret = true;
			}
			return ret;
		}
	};

	private void watchPhoneInput() {
		phoneInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String phone = phoneInput.getText().toString();
				if (phone.length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * The check uses the raw phone, but the account sent trims both parts, so a code "+1" and
	 * phone "5550100 " give "+15550100". The reply is asked for as a string under "safemobile",
	 * which handleSendResult reads as the number to display.
	 */
	private final void submitPhone() {
		AccountPageUtils.hideKeyboard(context, phoneInput);
		if (requesting)
			return;
		final String phone = phoneInput.getText().toString();
		if (!AccountPageUtils.isPhoneValid(context, phone, countrySelector.getCountryCode())) {
			return;
		}
		requesting = true;
		submitDialog = AccountPageUtils.createDialog(context, 5);
		submitDialog.setDismissListener(dismissListener);
		final FormRequester formRequester = new FormRequester(context.getApplicationContext(), AccountsEnvironment.getInstance(), context.getMainLooper(),sendCallback);
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account", countrySelector.getCountryCode().trim() + phone.trim()));
		params.add(new BasicNameValuePair("condition", "1"));
		params.add(new BasicNameValuePair("mid", DeviceUtil.getDeviceId(context)));

		formRequester.requestWithOptions(sendSmsCodeAction, params, null, null, ProxyConfig.ParamsOptions.RESPONSE_STRING,"safemobile");
	}

	private final ProfileCallback sendCallback = new ProfileCallback() {
		@Override
		public void onProfile(GenericResponse result) {
			requesting = false;
			dismissSubmitDialog();
			handleSendResult(result);
		}

		@Override
		public void onResult(int resultCode, int reason, String message, GenericResponse info) {
			requesting = false;
			dismissSubmitDialog();
			showSendError(resultCode, reason, message);
		};
	};

	private final void handleSendResult(GenericResponse result) {
		final String obfuscatedPhone = result.getStringValue();
		// The values passed on are read again from the current inputs, and true starts the
		// countdown at once on the next page, since a code has just been sent.
		openPage("findpwd_by_phone_captch", FindPwdByMobileCaptchaView.createArguments(getCountryCode(),
				getPhone(), true, obfuscatedPhone));
	}

	private final void showSendError(int resultCode, int reason, String message) {
		// For these two reason codes the server message is replaced by a local string; every other
		// reason keeps the server's message.
		if(reason==1660||reason==1105){
			message=getResources().getString(R.string.qihoo_accounts_findpwd_valid_phone);
		}
		AccountPageUtils.showError(context, 3, resultCode, reason, message);
	}

	public final void cancelRequests() {
		AccountPageUtils.cancelDialog(submitDialog);
	}

	public final void dismissSubmitDialog() {
		AccountPageUtils.dismissDialog(context, submitDialog);
	}

	@Override
	public void onEnter() {
		super.onEnter();
		// Refreshes the selector each time the page is entered, so it shows the current selection.
		countrySelector.showSelectedCountry();
	}

	@Override
	public void onShow() {
		super.onShow();
		cancelRequests();
	}

	private Bundle arguments;

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		arguments = args;
		// The default number reaches the input only if it passes setPhoneText's check; otherwise
		// the input is left as it was.
		defaultPhone = arguments.getString("default_phone_number");
		setPhoneText(defaultPhone);

		if (countrySelector != null)
			updateCountryVisibility();
	}

	private void setPhoneText(String phone) {
		// Validated against the configured default country code, not the selector's code; a number
		// that fails the check is not filled in.
		if (PhoneValidator.validate(phone, AccountPageUtils.getConfig(getContext()).getDefaultCountryCode()) == PhoneValidator.VALID)
			phoneInput.setText(phone);
	}
}
