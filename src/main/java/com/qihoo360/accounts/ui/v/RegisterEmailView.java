/*
 * Drives an email registration form: it checks the email, the password and, once one has been
 * issued, a captcha, then hands them to a TokenRequester whose PasswordListener callbacks finish
 * the page, reset it or reroute it. The requesting and captchaRequesting flags keep at most one
 * registration request and one captcha fetch in flight, and each callback clears its flag before
 * acting. setArguments chooses between a full token request and a verify-code request, and in
 * verify-code mode the first layout fetches a captcha ahead of time. Server errors go through
 * showError or an error dialog whose buttons come back into onClick, where OK opens the login page
 * with the entered account and password.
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
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import magic.AccountsEnvironment;
import magic.CaptchaData;
import magic.CaptchaRequest;
import magic.PasswordListener;
import magic.RegisterListener;
import com.qihoo.magic.xposek.R;
import magic.TokenInfo;
import magic.TokenRequester;
import magic.AccountPageUtils;

/**
 * 注册页面
 */
public class RegisterEmailView extends BaseTitleLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "ACCOUNT." + RegisterEmailView.class.getSimpleName();
    /**
     * Set by submit before a request is sent and cleared by every register callback and by the
     * loading dialog's dismiss listener; while it is true, submit returns early.
     */
    private boolean requesting;
    private Context context;
    private QAccountEditText accountEdit;
    private EditText passwordEdit;
    private EditText captchaEdit;
    private Button deletePasswordBtn;
    private ImageView captchaImage;
    private Button showPasswordBtn;
    private TextView phoneButton;
    /**
     * Guards refreshCaptcha so that repeated taps on the captcha image start at most one
     * CaptchaRequest; both captcha callbacks clear it.
     */
    private boolean captchaRequesting;
    /**
     * Static, so the show/hide choice is shared by every instance of this view and outlives any
     * one of them; updatePasswordVisibility reads it.
     */
    private static Boolean showPassword = false;
    /**
     * Null until a captcha has been received; from then on, submit validates the captcha text and
     * sends it with the request.
     */
    private CaptchaData captcha;
    private View captchaLayout;
    private Button deleteCaptchaBtn;//删除验证码按钮
    private CheckBox autoReadLicense;
    private LoadingDialogHelper loader;
    private Dialog errorDialog;
    /**
     * Ensures the onLayout work runs only on the first layout pass.
     */
    private boolean layoutHandled = false;
    /**
     * Read from the arguments; when true, the phone button goes back instead of opening a new SMS
     * registration page.
     */
    private boolean fromRegister = false;
    /**
     * True means a full token request; setArguments clears it when the low byte of the type
     * argument is non-zero, which switches submit to requestVerifyCode and makes the first layout
     * fetch a captcha.
     */
    private boolean fullRegister = true;

    /**
     * After an address is picked from the account field's suggestions, focus moves on to the
     * password field.
     */
    private final QAccountEditText.OnSelectedCallback selectedCallback = new QAccountEditText.OnSelectedCallback() {
        @Override
        public void onSelected() {
            AccountPageUtils.focusView(passwordEdit);
        }
    };

    /**
     * Any dismissal of the loading dialog clears requesting, so the form can be submitted again
     * even if no register callback arrives.
     */
    private final LoadingDialogHelper.DialogDismissListener dialogDismissCallback = new LoadingDialogHelper.DialogDismissListener() {
        @Override
        public void onDismiss(Dialog dialog) {
            requesting = false;
        }
    };

    /**
     * Mirrors the license checkbox; it starts true, and submit stops with an error while it is
     * false.
     */
    private boolean licenseAccepted = true;

    /**
     * Attached to the account row layout rather than to the edit field. Enter moves focus and the
     * keyboard to the password field, puts the cursor at the end and consumes the key; other keys
     * pass through.
     */
    private final View.OnKeyListener accountKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            boolean result = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                AccountPageUtils.focusView(passwordEdit);
                AccountPageUtils.showSoftInput(context, passwordEdit);
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                result = true;
            }
            return result;
        }
    };

    /**
     * Shared by the password and captcha fields, so Enter in either one hides the keyboard and
     * submits.
     */
    private final View.OnKeyListener passwordKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            boolean result = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                AccountPageUtils.hideSoftInput(context, (View) passwordEdit);
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                submit();
                result = true;
            }
            return result;
        }
    };

    /**
     * Receives the results of submit's request. Every branch clears requesting, and every branch
     * except success also closes the loading dialog through onReset.
     */
    private final PasswordListener registerCallback = new PasswordListener() {
        @Override
        public void onEmailRegisterSuccess(TokenInfo info) {
            requesting = false;
            onRegisterResult(info);
        }

        @Override
        public void onEmailRegisterError(int category, int code, String message) {
            requesting = false;
            onReset();
            onRegisterError(category, code, message);
        }

        // The server wants a captcha, so the dialog closes and one is fetched; the user then
        // submits again with the captcha filled in.
        @Override
        public void onNeedCaptcha() {
            requesting = false;
            onReset();
            refreshCaptcha();
        }

        // A rejected captcha is replaced with a new one, and the server's message is shown only
        // when it is non-empty.
        @Override
        public void onCaptchaInvalid(int category, int code, String message) {
            requesting = false;
            onReset();
            refreshCaptcha();
            if (!TextUtils.isEmpty(message)) {
                AccountPageUtils.showError(context, 2, category, code, message);
            }
        }

        // With no mail server given, one is built from the text after the first '@' of the
        // account. With no '@', indexOf returns -1 and the whole account is used. The activation
        // page then opens.
        @Override
        public void onNeedEmailActivation(String emailServer) {
            if (TextUtils.isEmpty(emailServer)) {
                String account = accountEdit.getText().toString();
                String accountSuffix = account.substring(account.indexOf("@") + 1, account.length());
                emailServer = "http://mail." + accountSuffix;
            }
            AccountPageUtils.setEmailUrl(context, emailServer);
            requesting = false;
            onReset();
            goToActivate();
        }
    };

    /**
     * Receives the results of refreshCaptcha; both branches clear captchaRequesting so that a
     * later fetch can start.
     */
    private final RegisterListener captchaCallback = new RegisterListener() {

        @Override
        public void onCaptchaReceived(CaptchaData captcha) {
            captchaRequesting = false;
            showCaptcha(captcha);
        }

        @Override
        public void onCaptchaFailed(int code) {
            captchaRequesting = false;
            onCaptchaError(code);
        }
    };

    public RegisterEmailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
        addPasswordWatcher();
        addCaptchaWatcher();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs only on the first layout pass; when fullRegister is false, a captcha is requested
        // now so it is shown before the first submit.
        if (!layoutHandled) {
            if (!fullRegister) {
                refreshCaptcha();
            }
            layoutHandled = true;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.register_email_click) {
            submit();
        } else if (id == R.id.register_email_show_password) {
            // Toggles the static flag, reapplies the transformation and puts the cursor back at
            // the end of the text.
            showPassword = !showPassword;
            updatePasswordVisibility();
            passwordEdit.setSelection(passwordEdit.getText().toString().length());
        } else if (id == R.id.register_email_delete_password) {
            passwordEdit.setText(null);
            AccountPageUtils.focusView(passwordEdit);
            AccountPageUtils.showSoftInput(context, passwordEdit);
        } else if (id == R.id.register_email_delete_captcha_btn) {
            captchaEdit.setText(null);
        } else if (id == R.id.register_email_captcha_imageView) {
            refreshCaptcha();
        } else if (id == R.id.register_email_license) {
            AccountPageUtils.showLicense(context);
        } else if (id == R.id.register_phone_button) {
            // Inside a registration flow the page simply goes back; otherwise it opens the SMS
            // registration page with RegisterDownSmsView.newArguments(true).
            if (fromRegister) {
                goBack();
            } else {
                openPage("regist_down_sms", RegisterDownSmsView.newArguments(true));
            }
        } else if (id == R.id.add_accounts_dialog_error_title_icon) {
            dismissErrorDialog();
        } else if (id == R.id.add_accounts_dialog_error_cancel_btn) {
            dismissErrorDialog();
        } else if (id == R.id.add_accounts_dialog_error_ok_btn) {
            dismissErrorDialog();
            String account = accountEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString();
            openPage("login_view", LoginView.buildAutoLoginArgs(account, password));
        }
    }

    /**
     * Looks up the child views and attaches listeners; the watchers added later in onFinishInflate
     * and every handler depend on the fields set here.
     */
    private void initViews() {
        context = getContext();

        // 密码输入框
        passwordEdit = (EditText) findViewById(R.id.register_email_password);
        passwordEdit.setOnKeyListener(passwordKeyListener);

        // 注册按钮
        findViewById(R.id.register_email_click).setOnClickListener(this);

        // 免费注册入口
        phoneButton = (TextView) findViewById(R.id.register_phone_button);
        phoneButton.setOnClickListener(this);

        // 显示密码按钮
        showPasswordBtn = (Button) findViewById(R.id.register_email_show_password);
        showPasswordBtn.setOnClickListener(this);

        // 删除密码按钮
        deletePasswordBtn = (Button) findViewById(R.id.register_email_delete_password);
        deletePasswordBtn.setOnClickListener(this);

        // 验证码
        captchaLayout = findViewById(R.id.register_email_captcha_layout);

        captchaEdit = (EditText) findViewById(R.id.register_email_captcha_text);
        // The captcha field reuses the password key listener, so Enter submits from there as well.
        captchaEdit.setOnKeyListener(passwordKeyListener);
        captchaImage = (ImageView) findViewById(R.id.register_email_captcha_imageView);
        captchaImage.setOnClickListener(this);
        deleteCaptchaBtn = (Button) findViewById(R.id.register_email_delete_captcha_btn);
        deleteCaptchaBtn.setOnClickListener(this);


        // 许可协议
        findViewById(R.id.register_email_license).setOnClickListener(this);
        autoReadLicense = (CheckBox) findViewById(R.id.register_email_auto_read_lisence);
        autoReadLicense.setOnCheckedChangeListener(this);

        // 显示密码
        updatePasswordVisibility();
        final RelativeLayout accountLayout = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_email_account_layout);
        accountEdit = (QAccountEditText) findViewById(R.id.register_qaet_account);
        accountLayout.setOnKeyListener(accountKeyListener);

        // Waits for the first pre-draw in which the account row has a measured width, gives the
        // suggestion dropdown that width and the dimension resource's height, then removes itself
        // so this runs once; returning true lets drawing go on.
        accountLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                if (accountLayout.getMeasuredWidth() != 0) {
                    // 得到view的宽度，然后赋值
                    accountEdit.setDropDownWidth(accountLayout.getMeasuredWidth());
                    accountEdit.setDropDownHeight((int) getResources().getDimension(R.dimen.qihoo_accounts_autocompletetext_dropdown_height));
                    accountLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });


        accountEdit.setHintText(R.string.qihoo_accounts_register_email_account_hint);
        accountEdit.setTextColor(getResources().getColor(R.color.qihoo_accounts_black));
        accountEdit.setSelectedCallback(selectedCallback);
        final RelativeLayout passwordLayout = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_email_psw_layout);

        // A touch anywhere on the row focuses its field and opens the keyboard; returning false
        // leaves the touch unconsumed for the views underneath.
        accountLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountPageUtils.focusView(accountEdit.getTextView());
                AccountPageUtils.showSoftInput(context, accountEdit.getTextView());
                return false;
            }
        });

        passwordLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountPageUtils.focusView(passwordEdit);
                AccountPageUtils.showSoftInput(context, passwordEdit);
                return false;
            }
        });
    }

    /**
     * 选中复选框的监听
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.register_email_auto_read_lisence) {
            licenseAccepted = isChecked;
        }
    }

    /**
     * Shows the password as plain text or masked according to the static showPassword, and labels
     * the button with the opposite action.
     */
    private void updatePasswordVisibility() {
        if (showPassword) {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPasswordBtn.setText(R.string.qihoo_accounts_hide_password);
        } else {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPasswordBtn.setText(R.string.qihoo_accounts_show_password);
        }
    }

    /**
     * The delete-password button is visible only while the field holds at least one character.
     */
    private void addPasswordWatcher() {
        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (passwordEdit.getText().toString().length() > 0) {
                    deletePasswordBtn.setVisibility(View.VISIBLE);
                } else {
                    deletePasswordBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The delete-captcha button is visible only while the captcha field holds at least one
     * character.
     */
    private void addCaptchaWatcher() {
        captchaEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (captchaEdit.getText().toString().length() > 0) {
                    deleteCaptchaBtn.setVisibility(View.VISIBLE);
                } else {
                    deleteCaptchaBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Checks run in this order: license, hide keyboards, in-flight guard, email, password,
     * captcha. Any failing check returns without sending; the validators are passed the context.
     */
    private final void submit() {
        if (!licenseAccepted) {
            AccountPageUtils.showError(context, 2, 10002, 201010, "");
            return;
        }

        AccountPageUtils.hideSoftInput(context, accountEdit);
        AccountPageUtils.hideSoftInput(context, (View) passwordEdit);

        if (requesting) {// 检查之前是否提交了请求。
            return;
        }

        String account = accountEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        if (!AccountPageUtils.isEmailValid(context, account)) {// check account
            return;
        }

        if (!AccountPageUtils.isPasswordValid(context, password)) {// check password length
            return;
        }

        // With no captcha, both values go out empty. With a captcha but empty text, captchaId
        // stays empty and isCaptchaValid is given the empty text; only typed text sends
        // captcha.text as the id.
        String captchaId = "";
        String captchaText = captcha != null ? captchaEdit.getText().toString() : "";
        if (captcha != null && !TextUtils.isEmpty(captchaText)) {
            captchaId = captcha.text;
        }

        if (captcha != null && !AccountPageUtils.isCaptchaValid(context, captchaText)) {
            return;
        }

        // The flag is set before the dialog appears so a second Enter or tap cannot start another
        // request; the dialog's dismiss listener is the fallback that clears it.
        requesting = true;
        loader = AccountPageUtils.showLoadingDialog(context, 2);
        loader.setDismissListener(dialogDismissCallback);

        TokenRequester requester = new TokenRequester(context.getApplicationContext(),
                AccountsEnvironment.getDefault(), context.getMainLooper(), registerCallback);

        // fullRegister picks requestToken or requestVerifyCode with the same four values; both
        // report to registerCallback.
        if (fullRegister) {
            requester.requestToken(account, password, captchaId, captchaText);
        } else {
            requester.requestVerifyCode(account, password, captchaId, captchaText);
        }
    }

    /**
     * 进入邮箱激活
     */
    private final void goToActivate() {
        // Saves the entered account and password so the activation page can read them before it
        // opens.
        AccountPageUtils.setRegisterAccount(context, accountEdit.getText().toString());
        AccountPageUtils.setRegisterPassword(context, passwordEdit.getText().toString());
        openPage("regist_email_active", null);
    }

    private final void onRegisterResult(TokenInfo info) {
        sendMessage(info);
    }

    private final void onRegisterError(int category, int errorCode, String content) {
        // Code 1037 is rewritten to 201014, with the account as content, and shown in a dialog;
        // other codes go to showError unchanged. dispatchEvent then receives the possibly
        // rewritten values, so a 1037 is reported as 201014.
        if (errorCode == 1037) {
            errorCode = 201014;
            content = accountEdit.getText().toString();
            errorDialog = AccountPageUtils.showErrorDialog(context, RegisterEmailView.this, 2, category, 201014, content);
        } else {
            AccountPageUtils.showError(context, 2, category, errorCode, content);
        }

        dispatchEvent(category, errorCode, content);
    }

    private final void refreshCaptcha() {
        // Lets only one CaptchaRequest run at a time; the flag is cleared in captchaCallback.
        if (captchaRequesting) {
            return;
        }
        captchaRequesting = true;
        CaptchaRequest request = new CaptchaRequest(context.getApplicationContext(),
                AccountsEnvironment.getDefault(), context.getMainLooper(), captchaCallback);
        request.request();
    }

    private final void showCaptcha(CaptchaData captcha) {
        // The captcha is stored and its row shown before decoding, so captcha text is required
        // even if the image fails. Sample size 1 keeps full resolution, and the image is bounded
        // by the show-password button's current size. If decodeByteArray returns null, setDensity
        // throws, and the catch absorbs it.
        this.captcha = captcha;
        captchaLayout.setVisibility(VISIBLE);
        byte[] data = captcha.image;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1;
            final Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            bm.setDensity(DisplayMetrics.DENSITY_HIGH);
            captchaImage.setImageBitmap(bm);
            captchaImage.setAdjustViewBounds(true);
            captchaImage.setMaxHeight(showPasswordBtn.getHeight());
            captchaImage.setMaxWidth(showPasswordBtn.getWidth());
            captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Throwable e) {
        }
    }

    private final void onCaptchaError(int errorCode) {
        AccountPageUtils.showError(context, 1, 10002, 201011, "");
    }

    @Override
    public final void onReset() {
        // Closes the loading dialog; the register callbacks call this on every outcome except
        // success.
        AccountPageUtils.closeLoadingDialog(context, loader);
    }

    private final void dismissErrorDialog() {
        AccountPageUtils.closeDialog(context, errorDialog);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // The type defaults to 0xFF00, whose low byte is 0, so fullRegister stays true. For
        // example, 0x0101 masks to 0x01 and switches to verify-code mode.
        int type = args.getInt("add_email_type", 0xFF00);
        int mType = type & 0x00FF;
        if (mType != 0) {
            fullRegister = false;
        }

        fromRegister = args.getBoolean("_quc_subpage_email_from_regist", false);
    }

    /**
     * Sets only the fromRegister flag, under the key setArguments reads; the type key is absent,
     * so the default of full registration applies.
     */
    public static Bundle createArguments(boolean fromRegister) {
        Bundle args = new Bundle();
        args.putBoolean("_quc_subpage_email_from_regist", fromRegister);
        return args;
    }
}
