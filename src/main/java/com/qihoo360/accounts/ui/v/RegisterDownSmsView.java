/*
 * Drives the phone-number registration screen. The user enters a country-prefixed phone number and
 * a password, and a captcha when one has been shown. The form is validated and handed to a reused
 * SmsCodeVerifier, and its SessionListener callbacks route the result to the next page, an error
 * tip or dialog, or a fresh captcha. Two flags, requesting and captchaRequesting, stop duplicate
 * network calls; every callback clears them again. The error dialog, the license checkbox, the
 * field buttons and the captcha image all report back through the single onClick and
 * onCheckedChanged handlers.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import magic.CaptchaData;
import magic.CaptchaRequest;
import magic.AccountsEnvironment;
import magic.MobileStatusResult;
import magic.R;
import magic.RegisterListener;
import magic.SessionListener;
import magic.SmsCodeVerifier;
import magic.TokenInfo;
import magic.AccountPageUtils;

public class RegisterDownSmsView extends BaseTitleLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "ACCOUNT." + RegisterDownSmsView.class.getSimpleName();

    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText captchaEdit;
    private Context context;
    private Button deletePhoneButton;
    private Button deletePasswordButton;
    private ImageView captchaImage;
    private Button showPasswordButton;
    private Button deleteCaptchaButton;

    /**
     * Static, so the show/hide choice is shared by every instance in the process and survives
     * recreating the view; initViews reapplies it.
     */
    private static Boolean passwordVisible = false;
    /**
     * True while an SMS request is in flight. Each smsCallback method and the loading dialog's
     * dismiss listener reset it, so submit ignores repeated taps only until one of those fires.
     */
    private boolean requesting;
    /**
     * Mirrors the license checkbox and starts true, so submitting works before the box is ever
     * touched.
     */
    private boolean licenseAgreed = true;
    private Dialog captchaDialog;
    private boolean captchaRequesting;
    /**
     * Non-null once a captcha has been received; from then on, submit requires and sends captcha
     * input.
     */
    private CaptchaData captcha;
    private SmsCodeVerifier smsRequest;
    private LoadingDialogHelper progressDialog;
    private CheckBox licenseCheckBox;
    private View captchaLayout;
    private SelectCountriesItemView countrySelector;
    /**
     * Read from the arguments bundle: when true, the email button goes back instead of opening the
     * email registration page.
     */
    private boolean fromRegist = false;

    public RegisterDownSmsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getPhone() {
        return phoneEdit.getText().toString();
    }

    public String getPsw() {
        return passwordEdit.getText().toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // initViews must run before the watchers are added, because they attach to fields it
        // assigns.
        initViews();
        addPhoneWatcher();
        addPasswordWatcher();
        addCaptchaWatcher();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.register_email_button) {
            if (fromRegist) {
                goBack();
            } else {
                openPage("regist_email", RegisterEmailView.createArguments(true));
            }
        } else if (viewId == R.id.register_down_sms_reg) {
            submit();
        } else if (viewId == R.id.register_down_sms_delete_tel) {
            phoneEdit.setText(null);
            AccountPageUtils.focusEdit(phoneEdit);
            AccountPageUtils.showKeyboard(context, phoneEdit);
        } else if (viewId == R.id.register_down_sms_delete_password) {
            passwordEdit.setText(null);
            AccountPageUtils.focusEdit(passwordEdit);
            AccountPageUtils.showKeyboard(context, passwordEdit);
        } else if (viewId == R.id.register_down_sms_show_password) {
            // Toggles the shared static flag; putting the cursor back at the end keeps the caret
            // position after the transformation method changes.
            passwordVisible = !passwordVisible;
            updatePasswordVisibility();
            passwordEdit.setSelection(passwordEdit.getText().toString().length());
        } else if (viewId == R.id.register_down_sms_license) {
            AccountPageUtils.showLicense(context);
        } else if (viewId == R.id.add_accounts_dialog_error_title_icon) {
            dismissErrorDialog();
        } else if (viewId == R.id.add_accounts_dialog_error_cancel_btn) {
            dismissErrorDialog();
        } else if (viewId == R.id.add_accounts_dialog_error_ok_btn) {
            // The dialog's OK action switches to the login page with the entered phone and
            // password for auto-login, choosing the overseas login page when supportOversea is
            // set.
            dismissErrorDialog();
            String phone = phoneEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString();
            Bundle bundle = LoginView.buildAutoLoginArgs(phone, password);
            if (supportOversea) {
                openPageWithMode("overse_login_view", bundle, true);
            } else {
                openPageWithMode("login_view", bundle, true);
            }
        } else if (viewId == R.id.register_dowm_delete_captcha_btn) {
            captchaEdit.setText(null);
            AccountPageUtils.focusEdit(captchaEdit);
            AccountPageUtils.showKeyboard(context, captchaEdit);
        } else if (viewId == R.id.register_captcha_down_sms_imageView) {
            requestCaptcha();
        }
    }

    private void initViews() {
        context = getContext();
        countrySelector = (SelectCountriesItemView) findViewById(R.id.qihoo_accounts_select_country_item_view);
        // Must run after countrySelector is looked up; setArguments repeats this later because
        // supportOversea may change with the bundle.
        updateCountryVisibility();

        phoneEdit = (EditText) findViewById(R.id.register_down_sms_tel_text);
        passwordEdit = (EditText) findViewById(R.id.register_down_sms_password_text);
        // The same key listener is attached to the password and captcha fields, so Enter in either
        // submits.
        passwordEdit.setOnKeyListener(keyListener);
        deletePhoneButton = (Button) findViewById(R.id.register_down_sms_delete_tel);
        deletePhoneButton.setOnClickListener(this);
        showPasswordButton = (Button) findViewById(R.id.register_down_sms_show_password);
        showPasswordButton.setOnClickListener(this);
        deletePasswordButton = (Button) findViewById(R.id.register_down_sms_delete_password);
        deletePasswordButton.setOnClickListener(this);

        captchaLayout = findViewById(R.id.register_captcha_layout);
        captchaEdit = (EditText) findViewById(R.id.register_captcha_down_sms_text);
        captchaEdit.setOnKeyListener(keyListener);
        deleteCaptchaButton = (Button) findViewById(R.id.register_dowm_delete_captcha_btn);
        deleteCaptchaButton.setOnClickListener(this);
        captchaImage = (ImageView) findViewById(R.id.register_captcha_down_sms_imageView);
        captchaImage.setOnClickListener(this);

        licenseCheckBox = (CheckBox) findViewById(R.id.register_down_sms_auto_read_lisence);
        licenseCheckBox.setOnCheckedChangeListener(this);
        findViewById(R.id.register_down_sms_reg).setOnClickListener(this);
        findViewById(R.id.register_email_button).setOnClickListener(this);
        findViewById(R.id.register_down_sms_license).setOnClickListener(this);

        // Applies the static visibility flag to this new instance before any user toggle.
        updatePasswordVisibility();

        RelativeLayout layoutAccount = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_down_sms_phone_layout);
        RelativeLayout layoutPassWord = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_down_sms_psw_layout);

        // Each touch listener focuses its field and opens the keyboard but returns false, so the
        // touch still reaches the child views.
        layoutAccount.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountPageUtils.focusEdit(phoneEdit);
                AccountPageUtils.showKeyboard(context, phoneEdit);
                return false;
            }
        });

        layoutPassWord.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountPageUtils.focusEdit(passwordEdit);
                AccountPageUtils.showKeyboard(context, passwordEdit);
                return false;
            }
        });

        captchaLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountPageUtils.focusEdit(captchaEdit);
                AccountPageUtils.showKeyboard(context, captchaEdit);
                return false;
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.register_down_sms_auto_read_lisence) {
            licenseAgreed = isChecked;
        }
    }

    /**
     * Plain text when visible, masked otherwise; the button label shows the opposite action.
     */
    private void updatePasswordVisibility() {
        if (passwordVisible) {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPasswordButton.setText(R.string.qihoo_accounts_hide_password);
        } else {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPasswordButton.setText(R.string.qihoo_accounts_show_password);
        }
    }

    private void addCaptchaWatcher() {
        captchaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each watcher shows its field's delete button only while the field is non-empty,
                // hiding it again once cleared.
                String password = captchaEdit.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    deleteCaptchaButton.setVisibility(View.GONE);
                } else {
                    deleteCaptchaButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void addPasswordWatcher() {
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String password = passwordEdit.getText().toString();
                if (password.length() > 0) {
                    deletePasswordButton.setVisibility(View.VISIBLE);
                } else {
                    deletePasswordButton.setVisibility(View.GONE);
                }
            }
        });
    }

    private void addPhoneWatcher() {
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String phone = phoneEdit.getText().toString();
                if (phone.length() > 0) {
                    deletePhoneButton.setVisibility(View.VISIBLE);
                } else {
                    deletePhoneButton.setVisibility(View.GONE);
                }
            }
        });
    }

    private final void submit() {

        // The license check comes first, so an unchecked box shows a tip even while a request is
        // running.
        if (!licenseAgreed) {
            AccountPageUtils.showTip(context, 2, 10002, 201010, "");
            return;
        }

        AccountPageUtils.hideKeyboard(context, phoneEdit);
        AccountPageUtils.hideKeyboard(context, passwordEdit);
        AccountPageUtils.hideKeyboard(context, captchaEdit);

        // The keyboards are hidden before this guard, so a repeated tap during a request still
        // closes them.
        if (requesting) {
            return;
        }

        String phone = phoneEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        // Phone validation uses the selected country's pattern; either invalid field ends submit
        // before any state changes.
        if (!AccountPageUtils.isPhoneValid(context, phone, countrySelector.getPattern()) || !AccountPageUtils.isPasswordValid(context, password)) {
            return;
        }
        String captchaInput = "";
        if (captcha != null) {
            captchaInput = captchaEdit.getText().toString();
        }
        // captchaValue is captcha.text only when a captcha exists and the user typed something;
        // otherwise it stays "". With no captcha at all, both captcha arguments are "".
        String captchaValue = "";
        if (captcha != null) {
            captchaValue = TextUtils.isEmpty(captchaInput) ? "" : captcha.text;
        }

        // Captcha input is checked only after a captcha has been shown.
        if (captcha != null && !AccountPageUtils.isCaptchaValid(context, captchaInput)) {
            return;
        }

        // The flag is set before the loading dialog appears; the dismiss listener clears it if the
        // user closes the dialog.
        requesting = true;
        progressDialog = AccountPageUtils.showLoading(context, 2);
        progressDialog.setDismissListener(dialogDismissListener);
        // The verifier is created once with the application context and reused; the listener is
        // set again on every submit.
        if (smsRequest == null) {
            smsRequest = new SmsCodeVerifier(context.getApplicationContext(), AccountsEnvironment.getInstance(), smsCallback);
            smsRequest.setKeepListening(false);
        }
        smsRequest.setListener(smsCallback);
        // The number sent is the trimmed country code followed directly by the trimmed phone, for
        // example "86" and "13800000000" give "8613800000000".
        smsRequest.requestCode(countrySelector.getCountryCode().trim() + phone.trim(), password, captchaValue, captchaInput, true);
    }

    private final void requestCaptcha() {
        // Drops the request if one is still pending; captchaCallback clears the flag on success or
        // error.
        if (captchaRequesting) {
            return;
        }
        captchaRequesting = true;
        CaptchaRequest captchaRequest = new CaptchaRequest(context.getApplicationContext(), AccountsEnvironment.getInstance(),
                context.getMainLooper(), captchaCallback);
        captchaRequest.execute();
    }

    private final void showCaptcha(CaptchaData captcha) {
        // The captcha is stored before decoding, so a failed decode (swallowed by the catch) still
        // makes submit require captcha input.
        this.captcha = captcha;
        captchaLayout.setVisibility(View.VISIBLE);
        byte[] bytes = captcha.image;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1;
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
                    options);
            bmp.setDensity(DisplayMetrics.DENSITY_HIGH);
            captchaImage.setImageBitmap(bmp);
            captchaImage.setAdjustViewBounds(true);
            // The captcha image is capped at the show-password button's current size and stretched
            // with FIT_XY to fill those bounds.
            captchaImage.setMaxHeight(showPasswordButton.getHeight());
            captchaImage.setMaxWidth(showPasswordButton.getWidth());
            captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Throwable t) {
        }
    }

    private final SessionListener smsCallback = new SessionListener() {

        @Override
        public void onTokenInfo(TokenInfo token) {
            requesting = false;
            // The token's qid is overwritten with the trimmed phone text before it is passed on
            // through sendMessage.
            token.qid = phoneEdit.getText().toString().trim();
            onSmsSuccess(token);
        }

        @Override
        public void onLoggedIn(MobileStatusResult res, boolean mobile) {
            requesting = false;
            // A mobile-status result leads to the captcha page, carrying res.vt and res.safeMobile
            // along with the form values.
            onReset();
            gotoCaptchaView(res);
        }

        @Override
        public void onError(int error, int subcode, String errorMsg) {
            requesting = false;
            onReset();
            // After an error a new captcha is fetched only if one was already in use, so the old
            // code is not reused.
            if (captcha != null) {
                requestCaptcha();
            }
            onSmsError(error, subcode, errorMsg);
        }

        @Override
        public void onFinish() {
            requesting = false;
            onReset();
            // onFinish and onFailure always fetch a captcha, which makes the captcha row visible
            // from then on.
            requestCaptcha();
        }

        @Override
        public void onFailure(int error, int subcode, String failureMsg) {
            requesting = false;
            onReset();
            requestCaptcha();
            Toast.makeText(context, getResources().getText(R.string.qihoo_accounts_login_error_captcha), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoggedOut() {
            requesting = false;
            onReset();
        }

    };

    /**
     * Captcha results arrive through this listener; the request was built with the main looper.
     */
    private final RegisterListener captchaCallback = new RegisterListener() {

        @Override
        public void onSuccess(CaptchaData captcha) {
            captchaRequesting = false;
            showCaptcha(captcha);
        }

        @Override
        public void onError(int error) {
            captchaRequesting = false;
            onCaptchaFailed(error);
        }

    };

    private final OnKeyListener keyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean intercepted = false;
            // Only Enter is consumed; other keys return false and reach the field normally.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                AccountPageUtils.hideKeyboard(context, passwordEdit);
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                submit();
                intercepted = true;
            }
            return intercepted;
        }
    };

    private final LoadingDialogHelper.OnDismissListener dialogDismissListener = new LoadingDialogHelper.OnDismissListener() {

        @Override
        public void onDismiss(Dialog dialog) {
            // Closing the loading dialog also clears requesting, so submit works again even if no
            // callback arrives.
            dialog.dismiss();
            requesting = false;
        }
    };

    private final void onCaptchaFailed(int error) {
        AccountPageUtils.showTip(context, 1, 10002, 201011, "");
    }

    public String getCountryCode() {
        return countrySelector.getCountryCode().trim();
    }

    private final void onSmsSuccess(TokenInfo token) {
        sendMessage(token);
    }

    private final void onSmsError(int error, int subcode, String errorMessage) {
        String phone = phoneEdit.getText().toString();
        // Subcode 1106 is turned into 201013 and shown as a dialog whose message is the country
        // code plus phone. Its buttons come back to onClick. Other errors get a plain tip.
        if (subcode == 1106) {
            subcode = 201013;
            errorMessage = countrySelector.getCountryCode() + phone;
            captchaDialog = AccountPageUtils.showErrorDialog(context, this, 2, error, 201013, errorMessage);
        } else {
            AccountPageUtils.showTip(context, 2, error, subcode, errorMessage);
        }
        // The dispatched event carries the remapped subcode and message, not the originals.
        dispatchEvent(error, subcode, errorMessage);
    }

    private final void gotoCaptchaView(MobileStatusResult res) {
        // The page receives the raw, untrimmed country code and phone text, unlike the SMS request
        // in submit.
        openPage("regist_down_sms_captcha",
                RegisterDownSmsCaptchaView.newArguments(res.vt, countrySelector.getCountryCode(),
                        phoneEdit.getText().toString(), passwordEdit.getText().toString(),
                        true, res.safeMobile));
    }

    public final void dismissDialogs() {
        AccountPageUtils.dismissLoading(progressDialog);
        AccountPageUtils.dismissDialog(captchaDialog);
    }

    @Override
    public final void onReset() {
        AccountPageUtils.dismissLoading(context, progressDialog);
    }

    private final void dismissErrorDialog() {
        AccountPageUtils.dismissDialog(context, captchaDialog);
    }

    private void updateCountryVisibility() {
        if (supportOversea) {
            countrySelector.setVisibility(View.VISIBLE);
        } else {
            countrySelector.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // Refreshes the selector each time the page is entered, so a country picked elsewhere is
        // shown.
        countrySelector.showSelectedCountry();
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);

        // countrySelector is assigned only in initViews, so this skips the visibility update if
        // arguments arrive before inflation.
        if (countrySelector != null) {
            updateCountryVisibility();
        }

        // The low byte of "add_email" decides the email button. With the default 65280 (0xFF00),
        // 65280 & 0xFF is 0, so the button shows; a value like 65281 gives 1 and hides it.
        int mode = bundle.getInt("add_email", 65280);
        int showVisitor = (mode & 0xFF);
        if (showVisitor == 0) {
            findViewById(R.id.register_email_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.register_email_button).setVisibility(View.GONE);
        }

        // Defaults to false when the key is absent; newArguments writes this key.
        fromRegist = bundle.getBoolean("_quc_subpage_sms_from_regist", false);
    }


    @Override
    public void onShow() {
        super.onShow();
        // Closes any loading or error dialog left from earlier whenever the page is shown again.
        dismissDialogs();
    }

    /**
     * Builds the bundle that setArguments reads for fromRegist.
     */
    public static Bundle newArguments(boolean fromRegist) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("_quc_subpage_sms_from_regist", fromRegist);
        return bundle;
    }
}
