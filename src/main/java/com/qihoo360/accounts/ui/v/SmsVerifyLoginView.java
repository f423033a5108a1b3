/*
 * Drives the second step of an SMS login. It shows the phone number handed over in a Bundle, lets
 * the user resend the SMS code, and submits the typed code to LoginRequester, together with image
 * captcha text once a captcha has been shown. The boolean fields smsSending, loginInProgress and
 * captchaLoading each block a repeat request until the matching callback, or a dismissal of the
 * loading dialog, clears them. captchaInfo starts null and is filled when a captcha is fetched
 * after a failed login; from then on submitLogin also requires the captcha text. setArguments must
 * run after onFinishInflate, because it writes into views that initViews looks up.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import magic.AccountCallback;
import magic.AccountsEnvironment;
import magic.CaptchaData;
import magic.CaptchaRequest;
import magic.LinkColorTagHandler;
import magic.LoginCallback;
import magic.LoginRequester;
import magic.MobileStatusResult;
import magic.RegisterListener;
import com.qihoo.magic.xposek.R;
import magic.SmsCodeRequest;
import magic.TokenInfo;
import magic.AccountPageUtils;

import org.json.JSONObject;

public class SmsVerifyLoginView extends BaseTitleLayout implements View.OnClickListener {
    private Context context;
    private TextView phoneText;
    private EditText captchaInput, loginCaptchaInput;
    private Button captchaDeleteButton, sendCodeButton;
    private String countryCode, phoneNumber, sendSmsVerifyType;
    private SmsCodeRequest smsRequest;
    /**
     * Set by requestSmsCode and cleared by smsCallback or by dismissing the send dialog; while it
     * is true, further send taps are ignored.
     */
    private boolean smsSending = false;
    private Button loginButton;
    private LoadingDialogHelper sendDialog = null;

    /**
     * Guards submitLogin against double submission; cleared by every loginCallback branch except
     * the two empty ones, and by loginDismissListener.
     */
    private boolean loginInProgress = false;
    private LoadingDialogHelper loginDialog = null;
    private View captchaLayout;
    private ImageView captchaImage;
    private Button deleteLoginCaptchaButton;
    /**
     * Null until captchaCallback delivers a captcha; while it is non-null, submitLogin requires
     * the captcha input and onResult fetches a fresh captcha after each result.
     */
    private CaptchaData captchaInfo = null;
    private boolean captchaLoading = false;
    private TextView protocolView;

    // region login callback
    private final AccountCallback loginCallback = new AccountCallback() {
        @Override
        public void onStart() {
            // Clears the guard, closes the loading dialog and asks for an image captcha, so the
            // next submit has to carry captcha text.
            loginInProgress = false;
            onReset();
            requestCaptcha();
        }

        @Override
        public void onTokenInfo(TokenInfo tokenInfo) {
            loginInProgress = false;
            // qid is overwritten with phoneNumber alone, without the country code that submitLogin
            // prefixed to the account.
            tokenInfo.qid = phoneNumber;
            onLoginResult(tokenInfo);
        }

        @Override
        public void onFinish() {
            loginInProgress = false;
            onReset();
            requestCaptcha();
            Toast.makeText(context, getResources().getText(R.string.qihoo_accounts_login_error_captcha), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResult(int fromType, int errorCode, String errorMsg, JSONObject ext) {
            loginInProgress = false;
            onReset();
            // A new captcha is fetched only when one was already in use, so a failed login without
            // a captcha leaves the captcha area hidden.
            if (null != captchaInfo) {
                requestCaptcha();
            }
            showLoginResult(fromType, errorCode, errorMsg, ext);
        }

        @Override
        public void onCodeResult(int fromType, String code, JSONObject ext) {

        }

        @Override
        public void onCredentials(String challenge, String extra) {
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

        @Override
        public void onError(int error) {
            captchaLoading = false;
            onCaptchaError(error);
        }
    };
    // endregion

    private final LoadingDialogHelper.DialogDismissListener dismissListener = new LoadingDialogHelper.DialogDismissListener() {
        @Override
        public void onDismiss(Dialog dialog) {
            // Dismisses the dialog itself and clears smsSending, so cancelling the send dialog
            // allows another send even while the first request is still pending.
            dialog.dismiss();
            smsSending = false;
        }
    };

    private final LoadingDialogHelper.DialogDismissListener loginDismissListener = new LoadingDialogHelper.DialogDismissListener() {
        @Override
        public void onDismiss(Dialog dialog) {
            // Only clears loginInProgress, so a dismissed login dialog lets the user submit again
            // while the first request may still be pending.
            loginInProgress = false;
        }
    };

    // region sms callback
    private final LoginCallback smsCallback = new LoginCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onLoggedIn(MobileStatusResult result, boolean showLockPopup) {
            // Prepares the code field and starts the resend countdown, the same two steps
            // setArguments takes when the page opens.
            smsSending = false;
            dismissSendDialog();
            AccountPageUtils.prepareInput(context, captchaInput);
            AccountPageUtils.startCountdown(context, sendCodeButton);
        }

        @Override
        public void onError(int type, int errNo, String errMsg) {
            smsSending = false;
            dismissSendDialog();
            showLoginError(type, errNo, errMsg);
        }

        @Override
        public void onFinish() {
        }
    };
    // endregion
    private final OnKeyListener captchaKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consume = false;
            // The event action is not checked, so both the press and the release of Enter submit;
            // the loginInProgress guard stops the second call once the first has started a
            // request.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                consume = true;
                AccountPageUtils.hideSoftInput(context, captchaInput);
                SmsVerifyLoginView.this.submitLogin();
            }
            return consume;
        }
    };

    private final OnKeyListener loginKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consume = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                consume = true;
                AccountPageUtils.hideSoftInput(context, loginCaptchaInput);
                // Moves the cursor to the end of the captcha text before submitting.
                loginCaptchaInput.setSelection(loginCaptchaInput.getText().toString().length());
                SmsVerifyLoginView.this.submitLogin();
            }
            return consume;
        }
    };

    public SmsVerifyLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the Bundle that setArguments reads back, so the keys here must match the keys there.
     * safeMobile is shown instead of phoneNumber when it is non-empty, vt is later passed as the
     * type to SmsCodeRequest.send, and doCountdown starts the resend countdown when the page
     * opens.
     */
    public static final Bundle createArguments(String countryCode, String phoneNumber,
                                               boolean doCountdown, String safeMobile, String vt) {
        Bundle bundle = new Bundle();
        bundle.putString("_quc_subpage_country_code", countryCode);
        bundle.putString("_quc_subpage_phone", phoneNumber);
        bundle.putBoolean("_quc_subpage_count_down", doCountdown);
        bundle.putString("_quc_subpage_show_phone", safeMobile);
        bundle.putString("_quc_subpage_send_sms_vt", vt);
        return bundle;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        context = getContext();
        initViews();
    }

    private void initViews() {
        setTitle(R.string.qihoo_accounts_sms_verify_login);
        // 用户的手机号
        phoneText = this.findView(R.id.sms_verify_captcha_phone);
        // 验证码输入框
        captchaInput = this.findView(R.id.sms_verify_captcha_text);
        captchaDeleteButton = this.findView(R.id.sms_verify_captcha_delete);
        sendCodeButton = this.findView(R.id.sms_verify_captcha_send_click);
        captchaInput.setOnKeyListener(captchaKeyListener);
        captchaInput.addTextChangedListener(new ClearButtonWatcher(captchaDeleteButton));
        captchaDeleteButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        // 登录按钮view
        loginButton = this.findView(R.id.sms_verify_login_click);
        loginButton.setOnClickListener(this);
        captchaLayout = this.findView(R.id.sms_verify_login_captcha_layout);
        loginCaptchaInput = this.findView(R.id.sms_verify_login_captcha_text);
        deleteLoginCaptchaButton = this.findView(R.id.sms_verify_login_delete_captcha_btn);
        captchaImage = this.findView(R.id.sms_verify_login_captcha_imageView);
        loginCaptchaInput.setOnKeyListener(loginKeyListener);
        loginCaptchaInput.addTextChangedListener(new ClearButtonWatcher(deleteLoginCaptchaButton));
        deleteLoginCaptchaButton.setOnClickListener(this);
        captchaImage.setOnClickListener(this);

        // 用户协议
        protocolView = this.findView(R.id.sms_verify_protocal);
        LinkColorTagHandler linkColorTagHandler = new LinkColorTagHandler(context);
        linkColorTagHandler.setLinkColor(context.getResources().getColor(R.color.qihoo_accounts_green));
        // The protocol text is an HTML string resource; the tag handler colors its links green and
        // LinkMovementMethod makes them clickable.
        protocolView.setText(Html.fromHtml(context.getResources().getString(R.string.qihoo_accounts_sms_verify_login_protocal), null,
                linkColorTagHandler));
        protocolView.setMovementMethod(new LinkMovementMethod());
    }

    /**
     * Casts to whatever type the caller assigns the result to; because of erasure the cast is
     * unchecked here, and a wrong view type fails with ClassCastException at the caller's
     * assignment.
     */
    private <T> T findView(int id) {
        View v = findViewById(id);
        return null == v ? null : (T) v;
    }

    private void dismissSendDialog() {
        AccountPageUtils.dismissDialog(context, sendDialog);
    }

    @Override
    public void onReset() {
        AccountPageUtils.dismissDialog(context, loginDialog);
    }

    private final void showLoginError(int type, int errcode, String errmsg) {
        AccountPageUtils.showError(context, 4, type, errcode, errmsg);
    }

    private void submitLogin() {
        // The keyboard is hidden even when the guard below ignores the call.
        AccountPageUtils.hideSoftInput(context, captchaInput);
        if (loginInProgress) {
            return;
        }
        String token = captchaInput.getText().toString();
        // Returns without sending when isCodeValid rejects the SMS code.
        if (!AccountPageUtils.isCodeValid(context, token)) {
            return;
        }

        // Example: with no captcha shown, captchaId and verifyCode are both sent as empty strings;
        // with a captcha shown and "ab12" typed, verifyCode is "ab12" and captchaId is
        // captchaInfo.text; with a captcha shown but empty or rejected text, the third check stops
        // the submit.
        String verifyCode = "";
        String captchaId = "";
        if (null != captchaInfo) {
            verifyCode = loginCaptchaInput.getText().toString();
        }
        if (null != captchaInfo && !TextUtils.isEmpty(verifyCode)) {
            captchaId = captchaInfo.text;
        }
        if (null != captchaInfo && !AccountPageUtils.isCodeValid(context, verifyCode)) {
            return;
        }

        loginInProgress = true;
        // The dialog's dismiss listener clears loginInProgress, so dismissing the dialog
        // re-enables submitting.
        loginDialog = AccountPageUtils.showLoadingDialog(context, 1);
        loginDialog.setDismissListener(loginDismissListener);
        // The country code and the number are joined with no separator, e.g. "86" and "1234567"
        // give "861234567".
        String account = countryCode + phoneNumber;
        LoginRequester requester = new LoginRequester(context.getApplicationContext(),
                AccountsEnvironment.getConfig(), getContext().getMainLooper(), loginCallback);
        requester.login(account, token, captchaId, verifyCode);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sms_verify_captcha_delete) {
            captchaInput.setText("");
            AccountPageUtils.requestFocus(captchaInput);
            AccountPageUtils.showSoftInput(context, captchaInput);
        } else if (id == R.id.sms_verify_login_click) {
            submitLogin();
        } else if (id == R.id.sms_verify_captcha_send_click) {
            // 请求验证码
            requestSmsCode();
        } else if (id == R.id.sms_verify_login_delete_captcha_btn) {
            loginCaptchaInput.setText("");
            AccountPageUtils.requestFocus(loginCaptchaInput);
            AccountPageUtils.showSoftInput(context, loginCaptchaInput);
        } else if (id == R.id.sms_verify_login_captcha_imageView) {
            requestCaptcha();
        }
    }

    private final void showCaptcha(CaptchaData captcha) {
        // captchaInfo and the layout visibility are set before decoding, so the captcha field
        // stays required even if the image fails to decode.
        captchaInfo = captcha;
        captchaLayout.setVisibility(View.VISIBLE);

        byte[] bytes = captcha.image;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // A sample size of 1 decodes the image at full resolution.
            opt.inSampleSize = 1;

            // decodeByteArray returns null for bytes it cannot decode; the NullPointerException
            // that follows, like one from a null image array, is swallowed by the catch and leaves
            // the previous image in place.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
                    bytes.length, opt);
            // Marks the bitmap as high density, so it is scaled against that density when drawn.
            bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
            captchaImage.setImageBitmap(bitmap);
            captchaImage.setAdjustViewBounds(true);
            captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Throwable e) {
        }
    }

    private final void onCaptchaError(int errno) {
        String errstr = "";
        // Shows the same fixed type and code with an empty message, whatever errno was reported.
        AccountPageUtils.showError(context, 1, 10002, 201011, errstr);
    }

    private final void requestCaptcha() {
        // Allows one captcha request at a time; both captchaCallback branches clear
        // captchaLoading, so after a failed fetch a tap on the image can retry.
        if (captchaLoading) {
            return;
        }
        captchaLoading = true;
        CaptchaRequest requester = new CaptchaRequest(context.getApplicationContext(),
                AccountsEnvironment.getConfig(), context.getMainLooper(), captchaCallback);
        requester.request();
    }

    private void requestSmsCode() {
        AccountPageUtils.hideSoftInput(context, captchaInput);

        if (smsSending) {
            return;
        }
        smsSending = true;

        sendDialog = AccountPageUtils.showLoadingDialog(context, 4);
        sendDialog.setDismissListener(dismissListener);

        // The request object is created once and reused for resends.
        if (null == smsRequest) {
            smsRequest = new SmsCodeRequest(context, AccountsEnvironment.getConfig(), smsCallback);
        }
        String account = countryCode + phoneNumber;
        smsRequest.send(account, sendSmsVerifyType);
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);

        // These are the keys that createArguments writes.
        countryCode = bundle.getString("_quc_subpage_country_code");
        phoneNumber = bundle.getString("_quc_subpage_phone");
        sendSmsVerifyType = bundle.getString("_quc_subpage_send_sms_vt");
        CharSequence text = bundle.getString("_quc_subpage_show_phone");
        // Falls back to the raw number when no display form was supplied.
        if (TextUtils.isEmpty(text)) {
            text = phoneNumber;
        }
        phoneText.setText(text);

        // The default is true, so a Bundle without the key still starts the countdown.
        if (bundle.getBoolean("_quc_subpage_count_down", true)) {
            AccountPageUtils.prepareInput(context, captchaInput);
            AccountPageUtils.startCountdown(context, sendCodeButton);
        }
    }

    private final void onLoginResult(TokenInfo tokenInfo) {
        sendResult(tokenInfo);
    }

    private final void showLoginResult(int type, int errcode, String errmsg, JSONObject ext) {
        // The error is shown only when dispatchAction returns true; otherwise nothing is shown
        // here.
        if (dispatchAction(type, errcode, errmsg)) {
            AccountPageUtils.showError(context, 1, type, errcode, errmsg);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // Closes any loading dialog left open when the view is shown again.
        AccountPageUtils.closeDialog(sendDialog);
        AccountPageUtils.closeDialog(loginDialog);
    }
}
