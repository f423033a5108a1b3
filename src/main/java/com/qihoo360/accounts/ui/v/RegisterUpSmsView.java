/*
 * Drives a registration form where the user only chooses a password. After the license and
 * password checks, submit hands the password to SmsRegistrationManager, and RegisterResultCallback
 * either passes the token on with sendMessage or shows an error. A requesting flag, cleared by
 * both callbacks and by the loading dialog's dismiss listener, keeps a single request in flight.
 * The page also builds a password tip with its middle part colored, and it handles the error
 * dialog's buttons in onClick, where OK opens the login page.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import magic.AccountsEnvironment;
import magic.RegisterResultCallback;
import com.qihoo.magic.xposek.R;
import magic.SmsRegistrationManager;
import magic.TokenInfo;
import magic.AccountPageUtils;

/**
 * 注册页面
 *
 */
public class RegisterUpSmsView extends BaseTitleLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Set by submit before sending; cleared by both register callbacks and by the dismiss
     * listener. While it is true, submit returns early.
     */
    private boolean requesting;
    private Context context;
    private EditText passwordEdit;
    private Button deletePasswordBtn;
    private Button showPasswordBtn;
    private TextView freeRegisterBtn;
    /**
     * Static, so every instance of this view shares the show/hide state; it is separate from the
     * flag in the email registration view.
     */
    private static Boolean showPassword = false;
    private CheckBox autoReadLicense;
    private LoadingDialogHelper loader;
    private Dialog errorDialog;
    private TextView passwordTip;

    /**
     * Mirrors the license checkbox; it starts true, and submit stops with an error while it is
     * false.
     */
    private boolean licenseAccepted = true;
    /**
     * Enter hides the keyboard, moves the cursor to the end and submits, consuming the key; other
     * keys pass through.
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
     * Any dismissal of the loading dialog clears requesting, so the user can submit again even if
     * no callback arrives.
     */
    private final LoadingDialogHelper.DialogDismissListener dialogDismissCallback = new LoadingDialogHelper.DialogDismissListener() {
        @Override
        public void onDismiss(Dialog dialog) {
            requesting = false;
        }
    };

    /**
     * Only the error branch closes the loading dialog through onReset; both branches clear
     * requesting first.
     */
    private final RegisterResultCallback registerCallback = new RegisterResultCallback() {
        @Override
        public void onSmsRegisterSuccess(TokenInfo info) {
            requesting = false;
            onRegisterResult(info);
        }

        @Override
        public void onSmsRegisterError(int category, int errorCode, String content, String extraData) {
            requesting = false;
            onReset();
            onRegisterError(category, errorCode, content, extraData);
        }

    };

    public RegisterUpSmsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
        addPasswordWatcher();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.register_up_sms_click) {
            submit();
        } else if (id == R.id.register_up_sms_delete_password) {
            passwordEdit.setText(null);
            AccountPageUtils.focusView(passwordEdit);
            AccountPageUtils.showSoftInput(context, passwordEdit);
        } else if (id == R.id.register_up_sms_show_password) {
            showPassword = !showPassword;
            updatePasswordVisibility();
            passwordEdit.setSelection(passwordEdit.getText().toString().length());
        } else if (id == R.id.register_up_sms_license) {
            AccountPageUtils.showLicense(context);
        } else if (id == R.id.register_up_sms_free_register) {
            // Opens the SMS registration page with no arguments.
            openPage("regist_down_sms", null);
        } else if (id == R.id.add_accounts_dialog_error_title_icon) {
            dismissErrorDialog();
        } else if (id == R.id.add_accounts_dialog_error_cancel_btn) {
            dismissErrorDialog();
        } else if (id == R.id.add_accounts_dialog_error_ok_btn) {
            dismissErrorDialog();
            openPageWithMode("login_view", null, true);
        }
    }

    private void initViews() {
        context = getContext();

        // 密码小贴士
        passwordTip = (TextView) findViewById(R.id.register_password_tip);
        String str1 = getResources().getString(R.string.qihoo_accounts_register_up_sms_tips_first);
        String str2 = getResources().getString(R.string.qihoo_accounts_register_up_sms_tips);
        String str3 = getResources().getString(R.string.qihoo_accounts_register_up_sms_tips_last);
        String str = str1 + str2 + str3;

        // Only the middle string is colored, from str1.length() up to str1.length() +
        // str2.length(); for example, with a 4-character first part and a 6-character middle,
        // characters 4 through 9 turn green.
        SpannableStringBuilder styleBuilder = new SpannableStringBuilder(str);
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(getResources().getColor(R.color.qihoo_accounts_green));
        styleBuilder.setSpan(foregroundSpan, str1.length(), str1.length() + str2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        passwordTip.setText(styleBuilder);

        // 密码输入框
        passwordEdit = (EditText) findViewById(R.id.register_up_sms_password_text);
        passwordEdit.setOnKeyListener(passwordKeyListener);

        // 注册按钮
        findViewById(R.id.register_up_sms_click).setOnClickListener(this);

        // 显示密码按钮
        showPasswordBtn = (Button) findViewById(R.id.register_up_sms_show_password);
        showPasswordBtn.setOnClickListener(this);

        // 删除密码按钮
        deletePasswordBtn = (Button) findViewById(R.id.register_up_sms_delete_password);
        deletePasswordBtn.setOnClickListener(this);


        // 许可协议
        findViewById(R.id.register_up_sms_license).setOnClickListener(this);
        // 免费注册
        freeRegisterBtn = (TextView) findViewById(R.id.register_up_sms_free_register);
        freeRegisterBtn.setOnClickListener(this);
        autoReadLicense = (CheckBox) findViewById(R.id.register_up_sms_auto_read_lisence);
        autoReadLicense.setOnCheckedChangeListener(this);

        // 显示密码
        updatePasswordVisibility();

        // A touch on the password row focuses the field and opens the keyboard; returning false
        // leaves the touch unconsumed.
        final RelativeLayout passwordLayout = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_up_sms_psw_layout);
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
        int id = compoundButton.getId();
        if (id == R.id.register_up_sms_auto_read_lisence) {
            licenseAccepted = isChecked;
        }
    }

    /**
     * Masks or shows the password according to the static showPassword, and labels the button with
     * the opposite action.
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
     * The delete-password button is visible only while the field is non-empty.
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
     * The order is license, hide keyboard, in-flight guard, then password validation; any failing
     * check returns without sending anything.
     */
    private final void submit() {
        if (!licenseAccepted) {
            AccountPageUtils.showError(context, 2, 10002, 201010, "");
            return;
        }

        AccountPageUtils.hideSoftInput(context, (View) passwordEdit);

        if (requesting) {// 检查之前是否提交了请求。
            return;
        }

        String password = passwordEdit.getText().toString();

        if (!AccountPageUtils.isPasswordValid(context, password)) {// check password length
            return;
        }

        // The flag is set before the loading dialog appears so that repeated taps or Enter presses
        // cannot start a second request.
        requesting = true;
        loader = AccountPageUtils.showLoadingDialog(context, 2);
        loader.setDismissListener(dialogDismissCallback);


        // Only the password is passed; this page collects no account.
        new SmsRegistrationManager(context.getApplicationContext(),
                AccountsEnvironment.getDefault(), registerCallback).register(password);
    }

    private final void onRegisterResult(TokenInfo info) {
        sendMessage(info);
    }

    private final void onRegisterError(int category, int errorCode, String content, String extraData) {
        // For 1037, extraData is saved as the registration account together with the typed
        // password, and a dialog is shown with code 201012 and extraData as content, without
        // dispatchEvent. Any other code is shown with showError and dispatched unchanged.
        if (errorCode == 1037) {
            AccountPageUtils.setRegisterAccount(context, extraData);
            AccountPageUtils.setRegisterPassword(context, passwordEdit.getText().toString());
            content = extraData;
            errorDialog = AccountPageUtils.showErrorDialog(context, RegisterUpSmsView.this, 2, category, 201012, content);
        } else {
            AccountPageUtils.showError(context, 2, category, errorCode, content);
            dispatchEvent(category, errorCode, content);
        }
    }

    @Override
    public final void onReset() {
        // Closes the loading dialog; it is called from the error callback.
        AccountPageUtils.closeLoadingDialog(context, loader);
    }

    private final void dismissErrorDialog() {
        AccountPageUtils.closeDialog(context, errorDialog);
    }
}
