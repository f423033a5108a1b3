/*
 * Collects a phone number, with a country selector when supportOversea is set, and requests an SMS
 * code for it through SmsCodeRequest. submitSendCode checks the input, shows a loading dialog and
 * sends the request. On success smsCallback opens the "sms_code_login_view" page with a Bundle
 * built by SmsVerifyLoginView.createArguments; on its other branches it fetches an image captcha
 * through CaptchaRequest. Once captchaInfo is set, every later send must include the typed captcha
 * text. The sending and captchaLoading flags block repeat requests until their callbacks, or
 * dismissal of the loading dialog, clear them.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import magic.AccountsEnvironment;
import magic.CaptchaData;
import magic.CaptchaRequest;
import magic.LoginCallback;
import magic.MobileStatusResult;
import magic.RegisterListener;
import com.qihoo.magic.xposek.R;
import magic.SmsCodeRequest;
import magic.AccountPageUtils;

public class SmsVerifySendCodeView extends BaseTitleLayout implements View.OnClickListener {
    private Context context;
    private SelectCountriesItemView countrySelector;
    private EditText phoneInput, captchaInput;
    private Button clearPhoneButton, clearCaptchaButton;
    private ImageView captchaImage;
    private View captchaLayout;
    private Button sendClickButton;

    private final String TAG = SmsVerifySendCodeView.class.getSimpleName();
    private CaptchaData captchaInfo = null;
    /**
     * True while a captcha fetch is pending; requestCaptcha ignores calls until one of the
     * captchaCallback branches clears it.
     */
    private boolean captchaLoading = false;

    /**
     * Set by submitSendCode; cleared by each of the four smsCallback branches and by
     * dismissListener.
     */
    private boolean sending = false;

    /**
     * 加载对话框
     */
    private LoadingDialogHelper loadingDialog;

    private SmsCodeRequest smsRequest;

    // region dialog dismiss listener
    private final LoadingDialogHelper.DialogDismissListener dismissListener = new LoadingDialogHelper.DialogDismissListener() {
        @Override
        public void onDismiss(Dialog dialog) {
            // Clearing the flag on dismissal lets the user send again even while the first request
            // is still pending.
            sending = false;
            dialog.dismiss();
        }
    };
    // endregion

    // region sms code callback
    private final LoginCallback smsCallback = new LoginCallback() {
        @Override
        public void onStart() {
            // Like onError and onFinish, this branch closes the dialog and fetches a captcha, so
            // the next send has to carry captcha text.
            sending = false;
            dismissLoadingDialog();
            requestCaptcha();
        }

        /**
         * 验证码发送成功
         */
        @Override
        public void onLoggedIn(MobileStatusResult result, boolean showLockPopup) {
            sending = false;
            dismissLoadingDialog();
            // The next page gets the selected country code, the number as typed, countdown on, and
            // the safeMobile and vt from the result.
            String pn = phoneInput.getText().toString();
            openPage("sms_code_login_view",
                    SmsVerifyLoginView.createArguments(
                            countrySelector.getCountryCode(),
                            pn,
                            true,
                            result.safeMobile,
                            result.vt
                    )
            );
        }

        @Override
        public void onError(int type, int errNo, String errMsg) {
            sending = false;
            dismissLoadingDialog();
            requestCaptcha();
            AccountPageUtils.showError(context, 1, type, errNo, errMsg);
        }

        @Override
        public void onFinish() {
            sending = false;
            dismissLoadingDialog();
            requestCaptcha();
            Toast.makeText(context, getResources().getText(R.string.qihoo_accounts_login_error_captcha), Toast.LENGTH_SHORT).show();
        }
    };
    // endregion

    // region captcha
    private final RegisterListener captchaCallback = new RegisterListener() {
        @Override
        public void onSuccess(CaptchaData captcha) {
            captchaLoading = false;
            showCaptcha(captcha);
        }

        @Override public void onError(int error) {
            captchaLoading = false;
            onCaptchaError(error);
        }
    };
    // endregion

    private final OnKeyListener captchaKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consume = false;
            // The event action is not checked, so both the press and the release of Enter call
            // submitSendCode; the sending flag stops the second call once the first has sent.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                consume = true;
                AccountPageUtils.hideSoftInput(context, phoneInput);
                phoneInput.setSelection(phoneInput.getText().toString().length());
                SmsVerifySendCodeView.this.submitSendCode();
            }
            return consume;
        }
    };
    private final OnKeyListener smsKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consume = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                consume = true;
                AccountPageUtils.hideSoftInput(context, captchaInput);
                captchaInput.setSelection(captchaInput.getText().toString().length());
                SmsVerifySendCodeView.this.submitSendCode();
            }
            return consume;
        }
    };

    public SmsVerifySendCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        context = getContext();
        initViews();
    }

    private void initViews() {
        this.setTitle(R.string.qihoo_accounts_sms_verify_login);
        //国家选择
        countrySelector = this.findView(R.id.qihoo_accounts_select_country_item_view);

        //手机号码输入
        phoneInput = this.findView(R.id.sms_verify_login_mobile_text);
        clearPhoneButton = this.findView(R.id.sms_verify_by_mobile_delete_tel);
        // The phone field uses captchaKeyListener and the captcha field uses smsKeyListener; on
        // Enter both hide the keyboard, move the cursor to the end and submit.
        phoneInput.setOnKeyListener(captchaKeyListener);
        phoneInput.addTextChangedListener(new ClearButtonWatcher(clearPhoneButton));
        clearPhoneButton.setOnClickListener(this);

        //图形验证码
        captchaLayout = this.findView(R.id.sms_verify_login_captcha_layout);
        captchaInput = this.findView(R.id.sms_verify_login_captcha_text);
        clearCaptchaButton = this.findView(R.id.sms_verify_login_delete_captcha_btn);
        captchaImage = this.findView(R.id.sms_verify_login_captcha_imageView);
        captchaInput.setOnKeyListener(smsKeyListener);
        captchaInput.addTextChangedListener(new ClearButtonWatcher(clearCaptchaButton));
        clearCaptchaButton.setOnClickListener(this);
        captchaImage.setOnClickListener(this);

        // 获取验证码按钮
        sendClickButton = this.findView(R.id.sms_verify_send_click);
        sendClickButton.setOnClickListener(this);
    }

    /**
     * The cast is unchecked and only takes effect at the caller's assignment, so a mismatched view
     * type throws ClassCastException there.
     */
    @SuppressWarnings("unchecked")
    private <T> T findView(int id) {
        View v = findViewById(id);
        return null == v ? null : (T) v;
    }

    private void dismissLoadingDialog() {
        AccountPageUtils.dismissDialog(context, loadingDialog);
    }

    private void submitSendCode() {
        // Both keyboards are hidden before the guard, so a repeated tap still closes the keyboard.
        AccountPageUtils.hideSoftInput(context, phoneInput);
        AccountPageUtils.hideSoftInput(context, captchaInput);
        if (sending) {
            return;
        }

        String num = phoneInput.getText().toString();
        // The number is checked against the pattern of the selected country before any request is
        // made.
        if (!AccountPageUtils.isPhoneValid(context, num, countrySelector.getPattern())) {
            return;
        }

        // captchaToken holds the typed captcha text and captchaVerifyCode holds captchaInfo.text,
        // and sendWithCaptcha receives them in that reversed order. Example: with a captcha shown
        // and "x7k9" typed, captchaToken is "x7k9" and captchaVerifyCode is captchaInfo.text; with
        // nothing typed, the third check stops the send; with no captcha shown, both stay empty.
        String captchaToken = "";
        String captchaVerifyCode = "";
        if (null != captchaInfo) {
            captchaToken = captchaInput.getText().toString();
        }
        if (null != captchaInfo && !TextUtils.isEmpty(captchaToken)) {
            captchaVerifyCode = captchaInfo.text;
        }
        if (null != captchaInfo && !AccountPageUtils.isCodeValid(context, captchaToken)) {
            return;
        }

        sending = true;
        // The dialog's dismiss listener clears sending.
        loadingDialog = AccountPageUtils.showLoadingDialog(context, 5);
        loadingDialog.setDismissListener(dismissListener);

        // Created once with the application context and reused for later sends.
        if (null == smsRequest) {
            smsRequest = new SmsCodeRequest(context.getApplicationContext(), AccountsEnvironment.getConfig(), smsCallback);
        }
        // add countryCode
        String phone = countrySelector.getCountryCode().trim() + num.trim();
        smsRequest.sendWithCaptcha(phone, captchaVerifyCode, captchaToken, true);
    }

    private final void requestCaptcha() {
        if (captchaLoading) {
            return;
        }
        captchaLoading = true;
        Context ctx = context.getApplicationContext();
        // Passing the main looper makes captchaCallback run on the UI thread, where it touches
        // views.
        CaptchaRequest requester = new CaptchaRequest(ctx, AccountsEnvironment.getConfig(), context.getMainLooper(), captchaCallback);
        requester.request();
    }

    private final void showCaptcha(CaptchaData captcha) {
        // Set before decoding, so the captcha text stays required even if the image fails to
        // decode.
        captchaInfo = captcha;
        captchaLayout.setVisibility(View.VISIBLE);

        byte[] bytes = captcha.image;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opt.inSampleSize = 1;

            // A null result from decodeByteArray, or a null image array, throws inside the try;
            // the catch swallows it and the image view keeps its old content.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
                    bytes.length, opt);
            bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
            captchaImage.setImageBitmap(bitmap);
            captchaImage.setAdjustViewBounds(true);
            captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Throwable e) { }
    }

    private final void onCaptchaError(int errno) {
        // Shows a fixed type and code with an empty message, whatever errno was reported.
        AccountPageUtils.showError(context, 1, 10002, 201011, "");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sms_verify_send_click) {
            submitSendCode();
        } else if (id == R.id.sms_verify_login_captcha_imageView) {
            requestCaptcha();
        } else if (id == R.id.sms_verify_login_delete_captcha_btn) {
            captchaInput.setText("");
            AccountPageUtils.requestFocus(captchaInput);
            AccountPageUtils.showSoftInput(context, captchaInput);
        } else if (id == R.id.sms_verify_by_mobile_delete_tel) {
            phoneInput.setText("");
            AccountPageUtils.requestFocus(phoneInput);
            AccountPageUtils.showSoftInput(context, phoneInput);
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // 显示已选定国家
        countrySelector.showSelectedCountry();
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        updateCaptchaVisibility();
    }

    private void updateCaptchaVisibility() {
        // Only the country selector changes here: VISIBLE when supportOversea is true, otherwise
        // GONE, so it takes no space in the layout.
        if (this.supportOversea) {
            countrySelector.setVisibility(VISIBLE);
        } else {
            countrySelector.setVisibility(GONE);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // Closes a loading dialog left open when the view is shown again.
        AccountPageUtils.closeDialog(loadingDialog);
    }
}
