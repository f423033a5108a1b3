/*
 * Second step of a password reset by phone, where the user enters an SMS code and a new password
 * and the view submits both. The country code, the phone, the number to display and whether to
 * start the resend countdown at once arrive through a bundle built by createArguments. Sending a
 * code and submitting the reset each go through a FormRequester with their own busy flag and
 * loading dialog. The flag blocks repeated taps and is cleared by the request callback or when the
 * dialog is dismissed. A successful reset is turned into a TokenInfo, built from response headers
 * or body, and handed to sendResult.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import magic.AccountsEnvironment;
import magic.DeviceUtil;
import magic.FormRequester;
import magic.GenericResponse;
import magic.Md5Util;
import magic.ProfileCallback;
import com.qihoo.magic.xposek.R;
import magic.TokenInfo;
import magic.AccountPageUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FindPwdByMobileCaptchaView extends BaseTitleLayout implements View.OnClickListener {
	public static final Bundle createArguments(String countryCode, String phone, boolean countDown,
			String obfuscatedPhone) {
		Bundle args = new Bundle();
		args.putString("_quc_subpage_country_code", countryCode);
		args.putString("_quc_subpage_phone", phone);
		args.putBoolean("_quc_subpage_count_down", countDown);
		args.putString("_quc_subpage_show_phone", obfuscatedPhone);
		return args;
	}

	private static String sendSmsCodeAction = "CommonAccount.sendSmsCode";
	private static String findPwdAction = "CommonAccount.findAccountPwd";
	private static String autoLoginValue = "1";
	private static String secTypeValue = "data";
	private static String userKey = "user";

	private Button sendCaptchaButton;

	/**
	 * True from the moment sendCaptcha starts until a send callback arrives or the dialog is
	 * dismissed; while it is true, further send taps return early.
	 */
	private boolean sendingCaptcha;
	private LoadingDialogHelper sendCodeDialog;
	/**
	 * Clearing the flag on dismiss as well lets the user retry after closing the dialog, even when
	 * no callback has arrived.
	 */
	private final LoadingDialogHelper.DialogDismissListener sendDismissListener = new LoadingDialogHelper.DialogDismissListener() {
		@Override
		public void onDismiss(Dialog d) {
			d.dismiss();
			sendingCaptcha = false;
		}
	};

	private EditText captchaInput;
	private Button deleteCaptchaButton;

	private String countryCode;
	private String phone;

	/**
	 * Static, so the visibility choice is shared by every instance of this view and carries over
	 * between them. It starts as true, which shows the password as plain text.
	 */
	private static Boolean showPassword = true;
	private EditText passwordInput;
	private Button deletePasswordButton;
	private Button showPasswordButton;

	/**
	 * Guards submitReset the same way sendingCaptcha guards sendCaptcha, cleared by submitCallback
	 * or by submitDismissListener.
	 */
	private boolean submitting;
	private LoadingDialogHelper submitDialog;
	private Context context;
	private final LoadingDialogHelper.DialogDismissListener submitDismissListener = new LoadingDialogHelper.DialogDismissListener() {
		@Override
		public void onDismiss(Dialog d) {
			d.dismiss();
			submitting = false;
		}
	};

	public String getCaptcha() {
		return captchaInput.getText().toString();
	}

	public FindPwdByMobileCaptchaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setTitle(R.string.qihoo_accounts_findpwd_by_mobile_title);

		bindViews();
		watchCaptchaInput();
		watchPasswordInput();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.findpwd_by_mobile_captcha_delete) {
			captchaInput.setText(null);
			AccountPageUtils.clearFocus(captchaInput);
			AccountPageUtils.showKeyboard(context, captchaInput);
		} else if (id == R.id.findpwd_by_mobile_captcha_send_click) {
			sendCaptcha();
		} else if (id == R.id.findpwd_by_mobile_savePwd_click) {
			submitReset();
		} else if (id == R.id.findpwd_by_mobile_savePwd_delete_password) {
			passwordInput.setText(null);
			AccountPageUtils.clearFocus(passwordInput);
			AccountPageUtils.showKeyboard(context, passwordInput);
		} else if (id == R.id.findpwd_by_mobile_savePwd_show_password) {
			// After the toggle the cursor is put back at the end of the text.
			showPassword = !showPassword;
			updatePasswordVisibility();
			passwordInput.setSelection(passwordInput.getText().toString().length());
		}
	}

	private void bindViews() {
		context = getContext();
		captchaInput = (EditText) findViewById(R.id.findpwd_by_mobile_captcha_text);
		captchaInput.setOnKeyListener(captchaKeyListener);

		deleteCaptchaButton = (Button) findViewById(R.id.findpwd_by_mobile_captcha_delete);
		sendCaptchaButton = (Button) findViewById(R.id.findpwd_by_mobile_captcha_send_click);

		deleteCaptchaButton.setOnClickListener(this);
		findViewById(R.id.findpwd_by_mobile_captcha_send_click).setOnClickListener(this);

		RelativeLayout countDownSMSCaptchaInputArea = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_down_sms_captcha_layout);
		// A touch anywhere in the captcha row focuses the field and opens the keyboard; returning
		// false lets the touch continue to normal handling.
		countDownSMSCaptchaInputArea.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AccountPageUtils.clearFocus(captchaInput);
				AccountPageUtils.showKeyboard(context, captchaInput);
				return false;
			}
		});

		passwordInput = (EditText) findViewById(R.id.findpwd_by_mobile_savePwd_passwd_input);
		passwordInput.setOnKeyListener(passwordKeyListener);
		findViewById(R.id.findpwd_by_mobile_savePwd_click).setOnClickListener(this);

		showPasswordButton = (Button) findViewById(R.id.findpwd_by_mobile_savePwd_show_password);
		showPasswordButton.setOnClickListener(this);

		deletePasswordButton = (Button) findViewById(R.id.findpwd_by_mobile_savePwd_delete_password);
		deletePasswordButton.setOnClickListener(this);

		// Must run after showPasswordButton is found, since it sets that button's label as well as
		// the field's transformation.
		updatePasswordVisibility();

		RelativeLayout savePwdLayout = (RelativeLayout) findViewById(R.id.findpwd_by_mobile_savePwd_psw_layout);
		savePwdLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AccountPageUtils.clearFocus(passwordInput);
				AccountPageUtils.showKeyboard(context, passwordInput);
				return false;
			}
		});
	}

	private final View.OnKeyListener captchaKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean ret = false;
			// Enter in the captcha field only hides the keyboard and moves the cursor to the end;
			// unlike the password field it does not submit.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				AccountPageUtils.hideKeyboard(context, captchaInput);
				final String text = captchaInput.getText().toString();
				captchaInput.setSelection(text.length());
				ret = true;
			}
			return ret;
		}
	};
	private final View.OnKeyListener passwordKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean ret = false;
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				AccountPageUtils.hideKeyboard(context, passwordInput);
				final String text = passwordInput.getText().toString();
				passwordInput.setSelection(text.length());
				// Enter in the password field submits the reset directly.
				submitReset();
				ret = true;
			}
			return ret;
		}
	};

	/**
	 * Checks run in a fixed order: busy flag, then the phone and country code from the arguments,
	 * then the password, then the captcha. The flag and dialog are set only once all checks pass.
	 * The account sent is the plain concatenation of country code and phone, so a code "+1" and
	 * phone "5550100" give "+15550100". The password is sent only as its MD5 hex digest.
	 */
	private final void submitReset() {
		AccountPageUtils.hideKeyboard(context, passwordInput);
		if (submitting)
			return;
		final String password = passwordInput.getText().toString();
		if (!AccountPageUtils.isPhoneValid(context, phone, countryCode) || !AccountPageUtils.isPasswordValid(context, password))
			return;
		final String captcha = captchaInput.getText().toString();
		if (!AccountPageUtils.isCaptchaValid(context, captcha))
			return;
		submitting = true;
		submitDialog = AccountPageUtils.createDialog(context, 5);
		submitDialog.setDismissListener(submitDismissListener);

		// The requester is given the main looper, so submitCallback can update views directly.
		final FormRequester formRequester = new FormRequester(context.getApplicationContext(), AccountsEnvironment.getInstance(), context.getMainLooper(), submitCallback);
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account", countryCode + phone));
		params.add(new BasicNameValuePair("smscode", captcha));
		params.add(new BasicNameValuePair("newpwd", Md5Util.md5HexOfString(password)));
		params.add(new BasicNameValuePair("autoLogin", autoLoginValue));
		params.add(new BasicNameValuePair("sec_type", secTypeValue));

		formRequester.requestWithOptions(findPwdAction, params, null, null, null, userKey);
	}

	private void updatePasswordVisibility() {
		if (showPassword) {
			passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			showPasswordButton.setText(R.string.qihoo_accounts_hide_password);
		} else {
			passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
			showPasswordButton.setText(R.string.qihoo_accounts_show_password);
		}
	}

	private void watchCaptchaInput() {
		captchaInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The delete button is visible only while the field holds at least one character.
				String tmp = captchaInput.getText().toString();
				if (tmp.length() > 0) {
					deleteCaptchaButton.setVisibility(View.VISIBLE);
				} else {
					deleteCaptchaButton.setVisibility(View.GONE);
				}
			}
		});
	}

	private void watchPasswordInput() {
		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String tmp = passwordInput.getText().toString();
				if (tmp.length() > 0) {
					deletePasswordButton.setVisibility(View.VISIBLE);
				} else {
					deletePasswordButton.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Uses the country code and phone from the arguments, not anything typed on this page, and
	 * sends the device id as "mid".
	 */
	private void sendCaptcha() {
		AccountPageUtils.hideKeyboard(context, captchaInput);
		if (sendingCaptcha)
			return;
		sendingCaptcha = true;
		sendCodeDialog = AccountPageUtils.createDialog(context, 4);
		sendCodeDialog.setDismissListener(sendDismissListener);
		final String countryCode = FindPwdByMobileCaptchaView.this.countryCode;
		final String phone = FindPwdByMobileCaptchaView.this.phone;
		final FormRequester formRequester = new FormRequester(context.getApplicationContext(), AccountsEnvironment.getInstance(), context.getMainLooper(), sendCodeCallback);
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account", countryCode + phone));
		params.add(new BasicNameValuePair("condition", "1"));
		params.add(new BasicNameValuePair("mid", DeviceUtil.getDeviceId(context)));
		formRequester.request(sendSmsCodeAction, params, null, null);
	}

	/**
	 * On success the captcha field takes focus and the countdown restarts on the send button; on
	 * failure the error is shown and the button is left as it was.
	 */
	private final ProfileCallback sendCodeCallback = new ProfileCallback() {
		@Override
		public void onProfile(GenericResponse result) {
			sendingCaptcha = false;
			dismissSendDialog();
			AccountPageUtils.requestInputFocus(context, captchaInput);
			AccountPageUtils.startCountDown(context, sendCaptchaButton);
		}

		@Override
		public void onResult(int resultCode, int reason, String message, GenericResponse info) {
			sendingCaptcha = false;
			dismissSendDialog();
			showSendError(resultCode, reason, message);
		}
	};

	private final void showSendError(int resultCode, int reason, String message) {
		AccountPageUtils.showError(context, 4, resultCode, reason, message);
	}

	/**
	 * Cancels both pending dialogs; onShow calls this, so a page shown again does not keep an old
	 * dialog open.
	 */
	public final void cancelRequests() {
		AccountPageUtils.cancelDialog(sendCodeDialog);
		AccountPageUtils.cancelDialog(submitDialog);
	}

	private final void dismissSendDialog() {
		AccountPageUtils.dismissDialog(context, sendCodeDialog);
	}

	/**
	 * Relies on the views bound in onFinishInflate, so it must run after inflation. A bundle
	 * without the countdown key starts the countdown, because the default is true.
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		countryCode = args.getString("_quc_subpage_country_code");
		phone = args.getString("_quc_subpage_phone");
		String n = args.getString("_quc_subpage_show_phone");
		((TextView) findViewById(R.id.findpwd_by_mobile_captcha_phone)).setText(TextUtils.isEmpty(n) ? phone : n);
		if (args.getBoolean("_quc_subpage_count_down", true)) {
			AccountPageUtils.requestInputFocus(context, captchaInput);
			AccountPageUtils.startCountDown(context, sendCaptchaButton);
		}
	}

	@Override
	public final void onReset() {
		AccountPageUtils.dismissDialog(context, submitDialog);
	}

	private final ProfileCallback submitCallback = new ProfileCallback() {
		@Override
		public void onProfile(GenericResponse result) {
			submitting = false;
			onReset();

			handleResetResult(result);
		}

		@Override
		public void onResult(int resultCode, int reason, String message, GenericResponse info) {
			submitting = false;
			onReset();

			showSubmitError(resultCode, reason, message);
		}
	};

	private final void handleResetResult(GenericResponse result) {
		final TokenInfo account = parseAccountInfo(phone, result);
		if (account != null) {
			sendResult(account);
		}
	}

	private final void showSubmitError(int resultCode, int reason, String message) {
		AccountPageUtils.showError(context, 5, resultCode, reason, message);
		// For this one reason code the page also navigates back after the error is shown.
		if (reason == 1351)
			goBack();
	}

	/**
	 * A response without a JSON body opens the login page and returns null, so handleResetResult
	 * sends nothing. Otherwise Q and T are read from the headers. If either is empty, both are
	 * taken from the body fields q and t, so headers with Q but no T still use the body for both.
	 * If the body lacks either value too, an error is shown and null is returned.
	 */
	private final TokenInfo parseAccountInfo(String phone, GenericResponse result) {
		TokenInfo info = new TokenInfo();

		JSONObject obj = result.getJsonValue();
		if (obj == null) {
			info = null;
			openPage("login_view", null);
		} else {
			final Map<String, String> headers = result.getHeaders();
			String q = "";
			if (headers != null && headers.containsKey("Q"))
				q = headers.get("Q");
			String t = "";
			if (headers != null && headers.containsKey("T"))
				t = headers.get("T");

			if (TextUtils.isEmpty(q) || TextUtils.isEmpty(t)) {
				q = obj.optString("q");
				t = obj.optString("t");
				if (TextUtils.isEmpty(q) || TextUtils.isEmpty(t)) {
					showSubmitError(10002, 20002, null);// 未取到QT
					return null;
				}
			}

			// qid holds the phone passed in, while the server's own qid field goes to loginId.
			info.qid = phone;
			info.loginId = obj.optString("qid");
			info.userName = obj.optString("username");
			info.loginEmail = obj.optString("loginemail");
			info.ticketQ = q;
			info.ticketT = t;
			info.nickname = obj.optString("nickname");
			info.emailActive = obj.optInt("head_flag") != 0;
			info.avatarUrl = obj.optString("head_pic");
			// The secure-mobile object is optional; without it secMobileKey and secMobile stay
			// unset.
			JSONObject secMobileObj = obj.optJSONObject("secmobile");
			if (secMobileObj != null) {
				info.secMobileKey = secMobileObj.optString("zone");
				info.secMobile = secMobileObj.optString("number");
			}
			info.extra = obj.optString("secemail");
			info.rawJson = obj;
		}
		return info;
	}

	@Override
	public void onShow() {
		super.onShow();
		cancelRequests();
	}
}
