package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

import magic.AccountsEnvironment;
import magic.FormRequester;
import magic.GenericResponse;
import magic.Md5Util;
import magic.MobileStatusResult;
import magic.ProfileCallback;
import magic.SessionListener;
import magic.SmsCodeVerifier;
import magic.TokenInfo;
import magic.AccountPageUtils;

/**
 * Phone registration, step two (page "regist_down_sms_captcha"): the user types the code texted to
 * the phone; the account is created and signed in. "Send again" asks for a new code.
 */
public class RegisterDownSmsCaptchaView extends BaseTitleLayout implements View.OnClickListener {

    public static Bundle newArguments(String vt, String countryCode, String phone, String password,
                                      boolean countDown, String safeMobile) {
        Bundle args = new Bundle();
        args.putString("_quc_subpage_vt", vt);
        args.putString("_quc_subpage_country_code", countryCode);
        args.putString("_quc_subpage_phone", phone);
        args.putString("_quc_subpage_password", password);
        args.putBoolean("_quc_subpage_count_down", countDown);
        args.putString("_quc_subpage_show_phone", safeMobile);
        return args;
    }

    private Context context;
    private EditText codeInput;
    private Button sendButton;
    private String vt;
    private String account;
    private String password;
    private boolean requesting;
    private LoadingDialogHelper loadingDialog;

    public RegisterDownSmsCaptchaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        context = getContext();
        setTitle(R.string.qihoo_accounts_register_down_sms_captcha_title);
        codeInput = (EditText) findViewById(R.id.register_down_sms_captcha_text);
        sendButton = (Button) findViewById(R.id.register_down_sms_captcha_send_click);
        sendButton.setOnClickListener(this);
        findViewById(R.id.register_down_sms_captcha_commit).setOnClickListener(this);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        vt = args.getString("_quc_subpage_vt");
        account = args.getString("_quc_subpage_country_code") + args.getString("_quc_subpage_phone");
        password = args.getString("_quc_subpage_password");
        ((TextView) findViewById(R.id.register_down_sms_captcha_phone)).setText(args.getString("_quc_subpage_show_phone"));
        if (args.getBoolean("_quc_subpage_count_down")) {
            AccountPageUtils.startCountdown(context, sendButton);
        }
    }

    @Override
    public void onClick(View v) {
        if (requesting) {
            return;
        }
        if (v.getId() == R.id.register_down_sms_captcha_send_click) {
            requesting = true;
            loadingDialog = AccountPageUtils.showLoadingDialog(context, 4);
            new SmsCodeVerifier(context.getApplicationContext(), AccountsEnvironment.getInstance(), resendListener)
                    .requestCode(account, password, "", "", true);
        } else if (v.getId() == R.id.register_down_sms_captcha_commit) {
            String code = codeInput.getText().toString();
            if (!AccountPageUtils.isCodeValid(context, code)) {
                return;
            }
            requesting = true;
            loadingDialog = AccountPageUtils.showLoadingDialog(context, 2);
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("account", account));
            params.add(new BasicNameValuePair("smscode", code));
            params.add(new BasicNameValuePair("vt", vt));
            params.add(new BasicNameValuePair("password", Md5Util.md5HexOfString(password)));
            new FormRequester(context.getApplicationContext(), AccountsEnvironment.getInstance(), context.getMainLooper(), confirmCallback)
                    .requestWithOptions("CommonAccount.registerByDownSmsConfirm", params, null, null, null, "user");
        }
    }

    private void done() {
        requesting = false;
        AccountPageUtils.dismissDialog(context, loadingDialog);
    }

    private final ProfileCallback confirmCallback = new ProfileCallback() {
        @Override
        public void onProfile(GenericResponse result) {
            done();
            JSONObject user = result.getJsonValue();
            Map<String, String> headers = result.getHeaders();
            if (user == null || headers == null || TextUtils.isEmpty(headers.get("Q"))) {
                AccountPageUtils.showError(context, 2, 10002, 20002, null);
                return;
            }
            TokenInfo info = new TokenInfo();
            info.qid = user.optString("qid");
            info.loginId = user.optString("qid");
            info.userName = user.optString("username");
            info.nickname = user.optString("nickname");
            info.ticketQ = headers.get("Q");
            info.ticketT = headers.get("T");
            info.rawJson = user;
            sendMessage(info);
        }

        @Override
        public void onResult(int category, int code, String message, GenericResponse result) {
            done();
            AccountPageUtils.showError(context, 2, category, code, message);
        }
    };

    private final SessionListener resendListener = new SessionListener() {
        @Override
        public void onTokenInfo(TokenInfo token) {
            done();
        }

        @Override
        public void onLoggedIn(MobileStatusResult result, boolean mobile) {
            done();
            vt = result.vt;
            AccountPageUtils.startCountdown(context, sendButton);
        }

        @Override
        public void onError(int type, int code, String message) {
            done();
            AccountPageUtils.showTip(context, 2, type, code, message);
        }

        @Override
        public void onFinish() {
            done();
        }

        @Override
        public void onFailure(int type, int code, String message) {
            done();
            AccountPageUtils.showTip(context, 2, type, code, message);
        }

        @Override
        public void onLoggedOut() {
            done();
        }
    };
}
