/*
 * Drives an account/password login screen inside a titled page layout: it wires the input fields
 * and buttons once inflation finishes, validates input, and sends the login through LoginRequester
 * with loginCallback. Results come back through that callback, which clears the loginInProgress
 * flag, closes the loading dialog and then forwards a token, shows an error dialog, or fetches a
 * captcha. Once a captcha has been fetched, its image is shown and every later login attempt
 * carries the typed captcha text. setArguments can prefill the fields and trigger login at once,
 * so it relies on the views bound in onFinishInflate.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Activity;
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import magic.AccountCallback;
import magic.AccountsEnvironment;
import magic.CaptchaData;
import magic.CaptchaRequest;
import magic.LoginRequester;
import magic.RegisterListener;
import com.qihoo.magic.xposek.R;
import magic.TokenInfo;
import magic.AccountPageUtils;

import org.json.JSONObject;

/**
 * 账号登录界面
 */
public class LoginView extends BaseTitleLayout implements
        View.OnClickListener, ActionSheet.ItemClickListener {
    /**
     * Static, so the show/hide password choice is shared by every LoginView in the process and
     * survives leaving and reopening the page.
     */
    private static boolean passwordVisible;
    protected TextView titleView3;
    
    protected QAccountEditText accountInput;
    private EditText passwordInput;
    private Button clearPasswordButton;
    private Button showPasswordButton;
    private View captchaLayout;
    private EditText captchaInput;
    private Button clearCaptchaButton;
    private ImageView captchaImage;
    private Dialog errorDialog;
    
    public LoadingDialogHelper loadingDialog;
    protected Context viewContext;
    /**
     * Blocks duplicate submissions; set just before the request is sent and cleared by each
     * loginCallback method and by the loading dialog's dismiss listener.
     */
    private boolean loginInProgress;
    /**
     * Null until the first captcha arrives; only showCaptcha assigns it and nothing here clears
     * it, so from then on every login requires and sends captcha text.
     */
    private CaptchaData captcha;
    /**
     * Keeps requestCaptcha to one request at a time; both captchaCallback methods reset it.
     */
    private boolean captchaLoading;
    /**
     * Head-icon size sent with each login; setArguments replaces it from the arguments and falls
     * back to "s" when none is given.
     */
    protected String iconSize = "s";
    
    /**
     * When an account is picked from the account field's dropdown, focus moves on to the password
     * field.
     */
    private final QAccountEditText.OnSelectedCallback dropdownListener = new QAccountEditText.OnSelectedCallback() {
        
        @Override
        public void onSelected() {
            AccountPageUtils.requestFocus(passwordInput);
        }
        
    };
    
    /**
     * Dismissing the loading dialog by any route also unlocks login, so a cancelled request does
     * not leave the button dead.
     */
    private final LoadingDialogHelper.DialogDismissListener dismissListener = new LoadingDialogHelper.DialogDismissListener() {
        
        @Override
        public void onDismiss(Dialog dialog) {
            loginInProgress = false;
        }
        
    };
    /**
     * Attached to the account layout: Enter jumps to the password field with the keyboard up and
     * the cursor at the end. Only the key code is checked, so both the press and the release of
     * Enter reach this branch.
     */
    private final OnKeyListener accountKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                AccountPageUtils.requestFocus(passwordInput);
                AccountPageUtils.showSoftInput(viewContext, passwordInput);
                passwordInput.setSelection(passwordInput.getText().toString().length());
                result = true;
            }
            return result;
        }
    };
    /**
     * Shared by the password and captcha fields, so Enter in either one hides the keyboard and
     * submits through login().
     */
    private final OnKeyListener passwordKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                AccountPageUtils.hideSoftInput(viewContext, (View) passwordInput);
                passwordInput.setSelection(passwordInput.getText().toString().length());
                login();
                result = true;
                
            }
            return result;
        }
    };
    
    /**
     * Every branch first clears loginInProgress; all but success also call onReset to close the
     * loading dialog before showing anything else.
     */
    private final AccountCallback loginCallback = new AccountCallback() {
        
        @Override
        public void onLoginSuccess(TokenInfo accountInfo) {
            loginInProgress = false;
            // The token's qid is overwritten with the text typed in the account field before the
            // result is passed on.
            accountInfo.qid = accountInput.getText().toString();
            forwardLoginResult(accountInfo);
        }
        
        @Override
        public void onLoginError(int errorType, int errorCode, String errorDescription, JSONObject data) {
            loginInProgress = false;
            onReset();
            // A captcha already on screen is replaced with a fresh one after each failed attempt,
            // before the error is displayed.
            if (captcha != null) {
                requestCaptcha();
            }
            handleLoginError(errorType, errorCode, errorDescription, data);
        }
        
        @Override
        public void onNeedCaptcha() {
            loginInProgress = false;
            onReset();
            requestCaptcha();
        }
        
        // Fetches a new captcha image and shows a short toast saying the captcha was wrong.
        @Override
        public void onWrongCaptcha() {
            loginInProgress = false;
            onReset();
            requestCaptcha();
            Toast.makeText(viewContext, getResources().getText(R.string.qihoo_accounts_login_error_captcha), Toast.LENGTH_SHORT)
                    .show();
        }
        
        @Override
        public void onEmailNotActivated(String email, String emailUrl) {
            loginInProgress = false;
            onReset();
            
            // Without a server-supplied link, one is built from the text after the first "@" of
            // the typed account; with no "@", indexOf gives -1, so the whole account text is used.
            if (TextUtils.isEmpty(emailUrl)) {
                String account = accountInput.getText().toString();
                emailUrl = "http://mail." + account.substring(account.indexOf("@") + 1, account.length());
            }
            // The link and email are stored first because the dialog's OK button later leads to
            // goToEmailActivation.
            AccountPageUtils.saveEmailUrl(viewContext, emailUrl);
            AccountPageUtils.saveEmail(viewContext, email);
            errorDialog = AccountPageUtils.showErrorDialog(viewContext, createErrorListener(20109), 1,
                    10002, 20109, "");
        }
        
        @Override
        public void onNeedUpdate(int errStrId, String errStr, JSONObject data) {
            loginInProgress = false;
            onReset();
            // Stores the downloadUrl field from the response before showing the dialog whose OK
            // button starts the download.
            AccountPageUtils.setDownloadUrl(data.optString("downloadUrl"));
            errorDialog = AccountPageUtils.showErrorDialog(viewContext, createErrorListener(155000), 1, 10000,
                    155000, errStr);
        }
        
    };
    
    /**
     * Both outcomes clear captchaLoading before handling the result, so a later tap on the image
     * can request again.
     */
    private final RegisterListener captchaCallback = new RegisterListener() {
        
        @Override
        public void onCaptchaSuccess(CaptchaData result) {
            captchaLoading = false;
            showCaptcha(result);
        }
        
        @Override
        public void onCaptchaError(int errorCode) {
            captchaLoading = false;
            onCaptchaFailed(errorCode);
        }
        
    };
    private Bundle arguments;
    
    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    protected void setAccountText(String account) {
         accountInput.setText(account);
    }
    
    
    public String getAccount() {
        return accountInput.getText().toString();
    }
    
    public String getPsw() {
        return passwordInput.getText().toString();
    }
    
    public void setAccount(String account) {
        accountInput.setText(account);
    }
    
    public void setPsw(String psw) {
        passwordInput.setText(psw);
    }
    
    /**
     * Routes every button wired in bindViews by view id; the have-problem entry opens an action
     * sheet whose picks come back through onClick(ActionSheet, int).
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.login_click) {
            login();
        }else if(id == R.id.login_delete_password){
            // 清空密码输入框并重新获取焦点
            passwordInput.setText(null);
            // Emptying the field fires the password watcher, which hides the clear button; focus
            // and keyboard then return to the field.
            AccountPageUtils.requestFocus(passwordInput);
            AccountPageUtils.showSoftInput(viewContext, passwordInput);
        }
        // 显示密码
        else if (id == R.id.login_show_password) {
            passwordVisible = !passwordVisible;
            updatePasswordVisibility();
            // Moves the cursor back to the end after the password is switched between hidden and
            // plain text.
            passwordInput.setSelection(passwordInput.getText().toString().length());
        } 
        // 删除验证码
        else if (id == R.id.login_delete_captcha_btn) {
            captchaInput.setText(null);
        } 
        // 验证码
        else if (id == R.id.login_captcha_imageView) {
            requestCaptcha();
        }
        // 有问题
        else if (id == R.id.qihoo_accounts_have_problem) {
            // The keyboard is hidden first so the action sheet is not covered; this view acts as
            // both click listener and item listener of the sheet.
            AccountPageUtils.hideSoftInput(viewContext, this);
            DialogManager.getInstance().showActionSheet(
                    (Activity) viewContext,
                    this,
                    R.string.qihoo_accounts_dialog_error_btn_cancel,
                    this,
                    viewContext.getResources().getString(R.string.qihoo_accounts_login_forget_password),
                    viewContext.getResources().getString(R.string.qihoo_accounts_sms_verify_login_item));
            // 手机注册
        } else if (id == R.id.qihoo_accounts_top_right) {
            // The top-right button opens the SMS registration page.
            openPage("regist_down_sms", null);
        } 
    }
    
    /**
     * 手机号码的正则表达式（默认为11位数字）
     */
    protected String getNumberPattern() {
        // Optional leading whitespace followed by exactly eleven digits; subclasses can override
        // it.
        return "\\s*[0-9]{11}";
    }
    
    /**
     * Builds one listener for the error dialog's buttons. The title icon and cancel only close the
     * dialog; OK closes it and then acts on the code the dialog was created with.
     */
    private OnClickListener createErrorListener(final int errorStrId) {
        return new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                final int id = v.getId();
                if (id == R.id.add_accounts_dialog_error_title_icon)
                    dismissErrorDialog();
                else if (id == R.id.add_accounts_dialog_error_cancel_btn)
                    dismissErrorDialog();
                else if (id == R.id.add_accounts_dialog_error_ok_btn) {
                    dismissErrorDialog();
                    // 20109 leads to the email activation page; 155000 starts a download, but only
                    // when one is not already running.
                    if (errorStrId == 20109)
                        goToEmailActivation();
                    else if (errorStrId == 155000) {
                        if (!AccountPageUtils.isDownloading(viewContext))
                            AccountPageUtils.startDownload(viewContext);
                    }
                }
            }
        };
    }
    
    /**
     * Views exist only once inflation finishes, so every binding happens here; both text watchers
     * need the fields that bindViews looks up first.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        viewContext = getContext();
        
        bindViews();
        bindPasswordWatcher();
        bindCaptchaWatcher();
        
    }
    
    /**
     * Looks up each child view, sets listeners and initial state, and sizes the account dropdown
     * once the layout has been measured.
     */
    private final void bindViews() {
        // 右上角按钮，打开注册页面
        final View topRightBtn = findViewById(R.id.qihoo_accounts_top_right);
        topRightBtn.setVisibility(VISIBLE);
        topRightBtn.setOnClickListener(this);
        
        passwordInput = (EditText) findViewById(R.id.login_password);
        passwordInput.setOnKeyListener(passwordKeyListener);
        
        final View loginBtn = findViewById(R.id.login_click);
        loginBtn.setOnClickListener(this);
        titleView3 = (TextView) findViewById(R.id.qihoo_accounts_top_title);
        titleView3.setText(R.string.qihoo_accounts_login_top_title);
        
        clearPasswordButton = (Button) findViewById(R.id.login_delete_password);
        clearPasswordButton.setOnClickListener(this);
        
        showPasswordButton = (Button) findViewById(R.id.login_show_password);
        showPasswordButton.setOnClickListener(this);
        
        captchaLayout = findViewById(R.id.login_captcha_layout);
        captchaInput = (EditText) findViewById(R.id.login_captcha_text);
        // The captcha field reuses the password key listener, so Enter there submits as well.
        captchaInput.setOnKeyListener(passwordKeyListener);
        
        clearCaptchaButton = (Button) findViewById(R.id.login_delete_captcha_btn);
        clearCaptchaButton.setOnClickListener(this);
        
        captchaImage = (ImageView) findViewById(R.id.login_captcha_imageView);
        captchaImage.setOnClickListener(this);
        
        final RelativeLayout accountLayout = (RelativeLayout) findViewById(R.id.qihoo_accounts_login_account_layout);
        accountInput = (QAccountEditText) findViewById(R.id.login_qaet_account);
        accountInput.setLoginStatBoolean(true);
        // Keys and touches are handled on the surrounding layout, so tapping anywhere in the row
        // focuses the account text and raises the keyboard.
        accountLayout.setOnKeyListener(accountKeyListener);
        accountLayout.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountPageUtils.requestFocus(accountInput.getTextView());
                AccountPageUtils.showSoftInput(viewContext, accountInput.getTextView());
                // Returning false leaves the touch unconsumed, so child views still receive it.
                return false;
            }
        });
        
        // The layout's width is not known until it has been measured, so the dropdown width is set
        // just before the first draw.
        accountLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            
            @Override
            public boolean onPreDraw() {
                // While the width is still zero the listener stays registered and checks again
                // before the next draw; once it is non-zero, the dropdown gets that width and the
                // fixed dimension height, and the listener removes itself.
                if (accountLayout.getMeasuredWidth() != 0) {
                    accountInput.setDropDownWidth(accountLayout.getMeasuredWidth());
                    accountInput.setDropDownHeight((int) getResources()
                            .getDimension(R.dimen.qihoo_accounts_autocompletetext_dropdown_height));
                    accountLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                // Returning true lets the pending draw go ahead.
                return true;
            }
        });
        
        accountInput.setHintText(R.string.qihoo_accounts_login_account_hint);
        
        accountInput.setTextColor(getResources().getColor(R.color.qihoo_accounts_black));
        
        accountInput.setSelectedCallback(dropdownListener);
        // Applies the shared static visibility flag so a new view opens in the last chosen mode.
        updatePasswordVisibility();
        
        final RelativeLayout passwordLayout = (RelativeLayout) findViewById(R.id.qihoo_accounts_login_psw_layout);
        passwordLayout.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountPageUtils.requestFocus(passwordInput);
                AccountPageUtils.showSoftInput(viewContext, passwordInput);
                return false;
            }
        });
        
        // 国家代码
        countrySelector = (SelectCountriesItemView) findViewById(R.id.qihoo_accounts_select_country_item_view);
        
        // 有问题
        findViewById(R.id.qihoo_accounts_have_problem).setOnClickListener(this);
        
    }
    
    /**
     * Bound in bindViews; showSelectedCountry and loadCountryInfo only toggle its visibility.
     */
    protected SelectCountriesItemView countrySelector;
    
    protected void showSelectedCountry() {
        countrySelector.setVisibility(View.VISIBLE);
    }
    
    protected void loadCountryInfo() {
        countrySelector.setVisibility(View.GONE);
    }
    
    /**
     * Swaps the transformation method and the button label together so the label always names the
     * action that a tap would perform.
     */
    private void updatePasswordVisibility() {
        if (passwordVisible) {
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPasswordButton.setText(R.string.qihoo_accounts_hide_password);
        } else {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPasswordButton.setText(R.string.qihoo_accounts_show_password);
        }
    }
    
    /**
     * Picked from the action sheet. Non-empty trimmed text that does not match the digit pattern
     * goes to account-based recovery; empty or digit-like text opens the phone recovery page,
     * prefilled with the trimmed text.
     */
    private void goFindPasswordByPhone() {
        // 非空且不是数字（手机号）时按账号找回，否则进入手机号找回界面
        if(!TextUtils.isEmpty(getAccount().trim())&&!AccountPageUtils.matches(viewContext, getAccount().trim(), "^(\\+\\d+)|\\d+$")){
            String account = getAccount().trim();
            AccountPageUtils.findPassword(viewContext, account);
        }else{
            final Bundle extras = new Bundle();
            extras.putString("default_phone_number", getAccount().trim());
            openPage("findpwd_by_phone", extras);
        }
        
    }
    
    /**
     * Shows the clear-password button only while the field has text; setText(null) also triggers
     * it.
     */
    private void bindPasswordWatcher() {
        passwordInput.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Counts raw characters, so a password made only of spaces still shows the button.
                if (passwordInput.getText().toString().length() > 0) {
                    clearPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordButton.setVisibility(View.GONE);
                }
            }
        });
    }
    
    private void bindCaptchaWatcher() {
        captchaInput.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                if (captchaInput.getText().toString().length() > 0) {
                    clearCaptchaButton.setVisibility(View.VISIBLE);
                } else {
                    clearCaptchaButton.setVisibility(View.GONE);
                }
            }
        });
    }
    
    /**
     * Saves the typed password before opening the activation page.
     */
    private final void goToEmailActivation() {
        AccountPageUtils.savePassword(viewContext, passwordInput.getText().toString());
        openPage("regist_email_active", null);
    }
    
    /**
     * Entry point for the login button, Enter in the password or captcha field, and auto-login
     * from setArguments.
     */
    public final void login() {
        // The keyboard is hidden even when the call then returns early, so repeated taps still
        // close it.
        AccountPageUtils.hideSoftInput(viewContext, accountInput);
        AccountPageUtils.hideSoftInput(viewContext, (View) passwordInput);
        if (loginInProgress) {
            return;
        }
        
        // getUsername may be overridden, so the text sent can differ from the text validated on
        // the next line, which always comes from the account field.
        final String account = getUsername();
        final String password = passwordInput.getText().toString();
        // 用户名与密码验证
        if (!isAccountValid(viewContext, accountInput.getText().toString()) || !AccountPageUtils.checkPassword(viewContext, password)) {
            return;
        }
        
        // 验证码验证
        final String captchaText = captcha != null ? captchaInput.getText().toString() : "";
        // Without a captcha both values are empty strings; with one, the id is captcha.text only
        // when some captcha text was typed.
        final String captchaId = captcha != null && !TextUtils.isEmpty(captchaText) ? captcha.text : "";
        if (captcha != null && !AccountPageUtils.checkCaptcha(viewContext, captchaText)) {
            return;
        }
        
        // Set only after every check passes, so a validation failure leaves login available.
        loginInProgress = true;
        
        // 显示对话框
        loadingDialog = AccountPageUtils.showLoadingDialog(viewContext, 1);
        // Registering the dismiss listener lets a cancelled loading dialog clear loginInProgress.
        loadingDialog.setDismissListener(dismissListener);
        
        // A new requester per attempt, with callbacks delivered on the main looper so
        // loginCallback can update views directly.
        final LoginRequester loginRequester = new LoginRequester(viewContext.getApplicationContext(), AccountsEnvironment.getDefault(),
                getContext().getMainLooper(), loginCallback);
        loginRequester.loginWithChannel(account, password, captchaId, captchaText, false, iconSize);
    }
    
    protected String getUsername() {
        return accountInput.getText().toString();
    }
    
    protected boolean isAccountValid(Context context, String accounts) {
        return AccountPageUtils.checkAccount(context, accounts);
    }
    
    private final void forwardLoginResult(TokenInfo info) {
        sendResult(info);
    }
    
    /**
     * dispatchAction gets the first chance at the error; returning false means it handled the
     * error and nothing is shown here.
     */
    private final void handleLoginError(int errorType, int errorCode, String errStr, JSONObject data) {
        if (!dispatchAction(errorType, errorCode, errStr))
            return;
        
        // For code 5009 the server text may be replaced with a message built from the remaining
        // attempts count.
        if (errorCode == 5009) {
            int restTimes = -1;
            if (data != null) {
                try {
                    // A missing or non-numeric restTimes leaves -1, so the server text is kept.
                    restTimes = Integer.parseInt(data.optString("restTimes", "-1"));
                } catch (Exception e) {
                }
                // Only counts from 0 to 5 change the message; for restTimes "3" it becomes the
                // first string, then 3, then the last string.
                if (restTimes <= 5 && restTimes >= 0)
                    errStr = viewContext.getResources().getString(R.string.qihoo_accounts_login_pwd_error_first) + restTimes
                            + viewContext.getResources().getString(R.string.qihoo_accounts_login_pwd_error_last);
            }
        }
        AccountPageUtils.showError(viewContext, 1, errorType, errorCode, errStr);
    }
    
    /**
     * Ignored while a request is pending, so repeated taps on the image start only one request.
     */
    private final void requestCaptcha() {
        if (captchaLoading)
            return;
        captchaLoading = true;
        new CaptchaRequest(viewContext.getApplicationContext(), AccountsEnvironment.getDefault(), viewContext.getMainLooper(),
                captchaCallback).request();
    }
    
    /**
     * Stores the captcha, which switches later logins into captcha mode, and reveals the captcha
     * row before decoding the image.
     */
    private final void showCaptcha(CaptchaData captcha) {
        this.captcha = captcha;
        captchaLayout.setVisibility(View.VISIBLE);
        final byte[] imgData = captcha.image;
        try {   
            BitmapFactory.Options bitmapOpts = new BitmapFactory.Options(); //位图处理
            bitmapOpts.inPreferredConfig = Bitmap.Config.ARGB_8888; //位图元素
            bitmapOpts.inSampleSize = 1; //缩放比例
            // Decoded full-size in ARGB_8888; a failure anywhere in this block is swallowed,
            // leaving the row visible without a new image.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, bitmapOpts);
            // Density 240 controls how large the bitmap is drawn on the device.
            bitmap.setDensity(240);  //为位图设置像素密度
            captchaImage.setImageBitmap(bitmap); //显示 
            captchaImage.setAdjustViewBounds(true);
            // 验证码图片的大小不超过显示密码按钮的大小
            if(showPasswordButton.getWidth() > 0 && showPasswordButton.getHeight() > 0){
                // Only once the show-password button has been laid out is the image bounded by its
                // size and stretched to fill it.
                captchaImage.setMaxHeight(showPasswordButton.getHeight());
                captchaImage.setMaxWidth(showPasswordButton.getWidth());
                captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        } catch (Throwable e) {
        }
    }
    
    /**
     * Shows one fixed captcha error whatever code was received.
     */
    private final void onCaptchaFailed(int errorStr) {
        AccountPageUtils.showError(viewContext,1,10002,201011,"");
    }
    
    /**
     * Releases both the loading dialog and the error dialog; onShow calls it each time the page
     * appears.
     */
    public final void dismissDialogs() {
        AccountPageUtils.releaseLoadingDialog(loadingDialog);
        AccountPageUtils.releaseDialog(errorDialog);
    }
    
    /**
     * Closes only the loading dialog; loginCallback calls it before showing any non-success
     * outcome.
     */
    @Override
    public final void onReset() {
        AccountPageUtils.closeLoadingDialog(viewContext, loadingDialog);
    }
    
    public final void dismissErrorDialog() {
        AccountPageUtils.closeDialog(viewContext, errorDialog);
    }
    
    /**
     * Requires bound views, since it writes to the fields and may call login().
     */
    @Override
    public void setArguments(Bundle extras) {
        super.setArguments(extras);
        
        this.arguments = extras;
        // First fills the account field from initUser; the auto-login account below replaces it
        // when one is present.
        setAccountText(initUser);
        // Falls back to "s" when the icon size key is missing or empty.
        iconSize = arguments.getString("user_head_icon_size");
        if(TextUtils.isEmpty(iconSize))
            iconSize = "s";
        
        // 支持传入账号和密码自动登录
        try {
            String username = "";
            String password = "";
            boolean isAutoLogin = false;
            username = arguments.getString("_quc_subpage_auto_login_account");
            password = arguments.getString("_quc_subpage_auto_login_pwd");
            isAutoLogin = arguments.getBoolean("_quc_subpage_auto_login");
            if (!TextUtils.isEmpty(username)) {
                setAccountText(username);
            }
            // A password is filled in only together with a non-empty account, and login starts
            // only when the auto-login flag is also true.
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                setPsw(password);
            }
            if(isAutoLogin && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                login();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 构造外部启动登录界面时的参数：传入用户名和密码，并自动登录
     */
    public static Bundle buildAutoLoginArgs(String username, String password) {
        // Writes the same three keys that setArguments reads, with the auto-login flag set to
        // true.
        final Bundle extras = new Bundle();
        extras.putString("_quc_subpage_auto_login_account", username);
        extras.putString("_quc_subpage_auto_login_pwd", password);
        extras.putBoolean("_quc_subpage_auto_login", true);
        return extras;
    }
    
    /**
     * Clears any dialogs left over from an earlier visit each time the page is shown.
     */
    @Override
    public void onShow() {
        super.onShow();
        dismissDialogs();
    }
    /**
     * Index 0 starts password recovery and index 1 opens the SMS code login page; any other index
     * does nothing.
     */
    @Override
    public void onClick(ActionSheet actionSheet, int index) {
        //0:找回密码       1：短信验证登录
        if(index ==0){ 
            goFindPasswordByPhone();
        }else if (index ==1) {
            openPage("sms_code_send_view", null);
        }
    }
    
}
