package magic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dralerio.droidplugin.PluginApplication;
import com.qihoo.magic.xposek.R;
import com.qihoo360.accounts.ui.v.LoadingDialogHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the account pages: loading and error dialogs, keyboard and focus, input checks that
 * explain a refusal in a toast, and the small state the pages keep between each other (account
 * name and password of a registration, activation mail, chosen country and the country list).
 * Several names stand for one action, as the pages call them.
 */
public class AccountPageUtils {

    private static final String PREFS = "qihoo_accounts_state";
    private static final String DEFAULT_ZONE = "+86";
    private static final String DEFAULT_PATTERN = "\\s*[0-9]{11}";
    private static final String LICENSE_URL = "http://accounts.example/license.html";
    private static final String FIND_PASSWORD_URL = "http://accounts.example/findpwd?account=";

    private static String downloadUrl;
    private static boolean downloading;
    private static String registerPassword;

    /** The account setting the pages read the default country from. */
    public static class Config {
        private final Context context;

        Config(Context context) {
            this.context = context;
        }

        public String getDefaultCountryCode() {
            return getSelectedCountry(context).getCode();
        }
    }

    private static SharedPreferences prefs() {
        return PluginApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    // ---- dialogs -------------------------------------------------------------------------

    /** Shows a "please wait" dialog; kind is the page's operation (1 sign-in, 2 register, ...). */
    public static LoadingDialogHelper showLoadingDialog(Context context, int kind) {
        LoadingDialogHelper helper = new LoadingDialogHelper(context, context.getString(R.string.qihoo_accounts_dialog_loading));
        helper.show();
        return helper;
    }

    public static LoadingDialogHelper showLoading(Context context, int kind) {
        return showLoadingDialog(context, kind);
    }

    public static LoadingDialogHelper createDialog(Context context, int kind) {
        return showLoadingDialog(context, kind);
    }

    /** A loading dialog with this message, not yet shown. */
    public static LoadingDialogHelper createLoadingDialog(Context context, String title, String message) {
        return new LoadingDialogHelper(context, message);
    }

    private static void dismiss(Object dialog) {
        Dialog d = dialog instanceof LoadingDialogHelper ? ((LoadingDialogHelper) dialog).getDialog() : (Dialog) dialog;
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
    }

    public static void dismissDialog(Object dialog) {
        dismiss(dialog);
    }

    public static void dismissDialog(Context context, Object dialog) {
        dismiss(dialog);
    }

    public static void closeDialog(Object dialog) {
        dismiss(dialog);
    }

    public static void closeDialog(Context context, Object dialog) {
        dismiss(dialog);
    }

    public static void cancelDialog(Object dialog) {
        dismiss(dialog);
    }

    public static void releaseDialog(Object dialog) {
        dismiss(dialog);
    }

    public static void releaseLoadingDialog(Object dialog) {
        dismiss(dialog);
    }

    public static void closeLoadingDialog(Context context, Object dialog) {
        dismiss(dialog);
    }

    public static void dismissLoading(Object dialog) {
        dismiss(dialog);
    }

    public static void dismissLoading(Context context, Object dialog) {
        dismiss(dialog);
    }

    /** The text for an error: the page's own text for the codes it names, else the server's. */
    static String errorText(Context context, int code, String message) {
        switch (code) {
            case 201010:
                return context.getString(R.string.qihoo_accounts_error_201010);
            case 201011:
                return context.getString(R.string.qihoo_accounts_error_201011);
            case 201012:
                return context.getString(R.string.qihoo_accounts_error_201012, message);
            case 201013:
                return context.getString(R.string.qihoo_accounts_error_201013, message);
            case 201014:
                return context.getString(R.string.qihoo_accounts_error_201014, message);
            case 20002:
                return context.getString(R.string.qihoo_accounts_error_20002);
            case 20108:
                return context.getString(R.string.qihoo_accounts_error_20108, getActivationEmail(context));
            case 20109:
                return context.getString(R.string.qihoo_accounts_error_20109);
            case 155000:
                return TextUtils.isEmpty(message) ? context.getString(R.string.qihoo_accounts_error_155000) : message;
            default:
                return TextUtils.isEmpty(message) ? context.getString(R.string.qihoo_accounts_error_other, code) : message;
        }
    }

    /** An error dialog of a page; its title icon, cancel and OK buttons go to listener. */
    public static Dialog showErrorDialog(Context context, View.OnClickListener listener, int page, int category, int code, String message) {
        View view = LayoutInflater.from(context).inflate(R.layout.qihoo_accounts_dialog_error, null);
        ((TextView) view.findViewById(R.id.add_accounts_dialog_error_message)).setText(errorText(context, code, message));
        view.findViewById(R.id.add_accounts_dialog_error_title_icon).setOnClickListener(listener);
        view.findViewById(R.id.add_accounts_dialog_error_cancel_btn).setOnClickListener(listener);
        view.findViewById(R.id.add_accounts_dialog_error_ok_btn).setOnClickListener(listener);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(view);
        dialog.show();
        return dialog;
    }

    public static void showError(Context context, int page, int category, int code, String message) {
        Toast.makeText(context, errorText(context, code, message), Toast.LENGTH_SHORT).show();
    }

    public static void showTip(Context context, int page, int category, int code, String message) {
        showError(context, page, category, code, message);
    }

    // ---- keyboard and focus --------------------------------------------------------------

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Context context, View view) {
        hideSoftInput(context, view);
    }

    public static void showSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            view.requestFocus();
            imm.showSoftInput(view, 0);
        }
    }

    public static void showKeyboard(Context context, View view) {
        showSoftInput(context, view);
    }

    public static void requestFocus(View view) {
        view.requestFocus();
    }

    public static void focusView(View view) {
        requestFocus(view);
    }

    public static void focusEdit(View view) {
        requestFocus(view);
    }

    public static void clearFocus(View view) {
        requestFocus(view);
    }

    public static void prepareInput(Context context, View view) {
        showSoftInput(context, view);
    }

    public static void requestInputFocus(Context context, View view) {
        showSoftInput(context, view);
    }

    /** Disables the "send code" button for 60 seconds, counting down on it. */
    public static void startCountdown(Context context, final Button button) {
        final CharSequence label = button.getText();
        button.setEnabled(false);
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long left) {
                button.setText((left / 1000) + "s");
            }

            @Override
            public void onFinish() {
                button.setText(label);
                button.setEnabled(true);
            }
        }.start();
    }

    public static void startCountDown(Context context, Button button) {
        startCountdown(context, button);
    }

    // ---- input checks --------------------------------------------------------------------

    private static boolean check(Context context, boolean ok, int message) {
        if (!ok) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        return ok;
    }

    /** The number pattern of a dialling code, from the stored country list; +86 when unknown. */
    static String patternOf(String countryCode) {
        try {
            JSONArray list = new JSONArray(getCountryListJson(null));
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                if (c.optString("zone").equals(countryCode)) {
                    return c.optString("pattern");
                }
            }
        } catch (Exception ignored) {
        }
        CountryInfo selected = getSelectedCountry(null);
        return selected.getCode().equals(countryCode) ? selected.getPattern() : DEFAULT_PATTERN;
    }

    /** rule is a dialling code ("+86") or the number pattern itself. */
    public static boolean isPhoneValid(Context context, String phone, String rule) {
        String pattern = rule != null && rule.matches("\\+?\\d{1,4}") ? patternOf(rule) : rule;
        return check(context, !TextUtils.isEmpty(phone) && phone.matches(pattern), R.string.qihoo_accounts_findpwd_valid_phone);
    }

    public static boolean isPasswordValid(Context context, String password) {
        return check(context, password != null && password.length() >= 6 && password.length() <= 20,
                R.string.qihoo_accounts_valid_password);
    }

    public static boolean checkPassword(Context context, String password) {
        return isPasswordValid(context, password);
    }

    public static boolean isCaptchaValid(Context context, String captcha) {
        return check(context, !TextUtils.isEmpty(captcha), R.string.qihoo_accounts_valid_captcha);
    }

    public static boolean checkCaptcha(Context context, String captcha) {
        return isCaptchaValid(context, captcha);
    }

    public static boolean isCodeValid(Context context, String code) {
        return isCaptchaValid(context, code);
    }

    public static boolean isEmailValid(Context context, String email) {
        return check(context, email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), R.string.qihoo_accounts_valid_email);
    }

    public static boolean checkAccount(Context context, String account) {
        return check(context, !TextUtils.isEmpty(account) && !TextUtils.isEmpty(account.trim()), R.string.qihoo_accounts_valid_account);
    }

    public static boolean matches(Context context, String text, String regex) {
        return text != null && text.matches(regex);
    }

    // ---- state kept between the pages ----------------------------------------------------

    public static String getAccountName(Context context) {
        return prefs().getString("account", "");
    }

    public static void saveAccountName(Context context, String name) {
        put("account", name);
    }

    public static void setRegisterAccount(Context context, String name) {
        put("account", name);
    }

    public static String getPassword(Context context) {
        return registerPassword != null ? registerPassword : "";
    }

    public static void savePassword(Context context, String password) {
        registerPassword = password;
        prefs().edit().remove("password").apply();
    }

    public static void setRegisterPassword(Context context, String password) {
        savePassword(context, password);
    }

    public static String getActivationEmail(Context context) {
        return prefs().getString("email", getAccountName(context));
    }

    public static void saveActivationEmail(Context context, String email) {
        put("email", email);
    }

    public static void saveEmail(Context context, String email) {
        put("email", email);
    }

    public static void saveEmailUrl(Context context, String url) {
        put("email_url", url);
    }

    public static void setEmailUrl(Context context, String url) {
        put("email_url", url);
    }

    /** The country chosen in the picker, +86 by default. */
    public static CountryInfo getSelectedCountry(Context context) {
        try {
            JSONObject c = new JSONObject(prefs().getString("country", ""));
            return new CountryInfo(c.getString("state"), c.getString("zone"), c.getString("pattern"));
        } catch (Exception e) {
            return new CountryInfo(PluginApplication.getAppContext().getString(R.string.qihoo_accounts_default_country),
                    DEFAULT_ZONE, DEFAULT_PATTERN);
        }
    }

    public static void saveCountry(Context context, CountryInfo country) {
        try {
            put("country", country.toJson().toString());
        } catch (Exception ignored) {
        }
    }

    /** The last country list the server sent, "[]" before the first. */
    public static String getCountryListJson(Context context) {
        return prefs().getString("countries", "[]");
    }

    public static void saveCountryJson(Context context, String json) {
        put("countries", json);
    }

    public static Config getConfig(Context context) {
        return new Config(context);
    }

    // ---- pages outside the sign-in screens -----------------------------------------------

    public static void showLicense(Context context) {
        IntentLauncher.launch(context, Uri.parse(LICENSE_URL));
    }

    /** Password recovery for accounts that are not phone numbers: the service's web page. */
    public static void findPassword(Context context, String account) {
        IntentLauncher.launch(context, Uri.parse(FIND_PASSWORD_URL + Uri.encode(account)));
    }

    public static void openOtherPage(Context context, String phone) {
        findPassword(context, phone);
    }

    // ---- forced update -------------------------------------------------------------------

    public static void setDownloadUrl(String url) {
        downloadUrl = url;
    }

    public static boolean isDownloading(Context context) {
        return downloading;
    }

    /** Hands the new client's download to the system. */
    public static void startDownload(Context context) {
        if (TextUtils.isEmpty(downloadUrl)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        downloading = true;
    }
}
