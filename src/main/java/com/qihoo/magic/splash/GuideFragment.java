/*
 * Agreement page shown before first use: two pre-checked boxes gate the agree button, two text
 * links open the agreement and privacy pages in BrowserActivity, and the agree button records
 * consent through GuidePrefs before AppEnterActivity.finishToMain leaves for the main screen. Each
 * time the fragment resumes it may also show a blocking permission dialog; confirming stores a
 * flag so the dialog stops appearing, while closing it finishes the activity and exits the
 * process. onPause dismisses the dialog, so a later resume builds a fresh one instead of leaving
 * one open behind the page.
 */
package com.qihoo.magic.splash;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.qihoo.magic.BrowserActivity;
import com.qihoo.magic.dialog.SingleButtonDialog;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import magic.FeatureConfig;

public class GuideFragment extends SplashBaseFragment implements View.OnClickListener {
    private ImageView agreementCheckbox;
    private ImageView privacyCheckbox;
    private Button agreeButton;
    /**
     * Rebuilt on each resume while the stored flag is false; kept in a field so onPause and the
     * listeners can dismiss it.
     */
    private Dialog permissionDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(AppEnterActivity.class.getSimpleName(), "re0-4");
        View rootView = inflater.inflate(R.layout.main_guide_agreement, container, false);
        this.agreementCheckbox = (ImageView) rootView.findViewById(R.id.install_agreement_checkbox);
        // Both boxes start selected, so the agree button is usable until the user unchecks one.
        this.agreementCheckbox.setSelected(true);
        this.agreementCheckbox.setOnClickListener(this);
        this.privacyCheckbox = (ImageView) rootView.findViewById(R.id.protect_privacy_checkbox);
        this.privacyCheckbox.setSelected(true);
        this.privacyCheckbox.setOnClickListener(this);
        rootView.findViewById(R.id.install_agreement_text).setOnClickListener(this);
        rootView.findViewById(R.id.protect_privacy_text).setOnClickListener(this);
        this.agreeButton = (Button) rootView.findViewById(R.id.agreement_confirm_button);
        this.agreeButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.showPermissionDialog();
    }

    private void showPermissionDialog() {
        // The dialog is skipped when the feature config says so or when the user has already
        // confirmed it; the stored flag is written only by the confirm listener below.
        if (!FeatureConfig.getInstance().isBlockPermissionDialogSkipped() && !Pref.getDefaultSharedPreferences().getBoolean("p_b_r_p_a", false)) {
            (this.permissionDialog = new SingleButtonDialog(this.getActivity(), R.string.blocked_permission_request_desc, R.string.blocked_permission_request_title, R.string.blocked_permission_request_agree)).setCancelable(false);
            ((SingleButtonDialog) this.permissionDialog).setConfirmListener(new SingleButtonDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    GuideFragment.this.permissionDialog.dismiss();
                    // Storing the flag stops every later resume from showing the dialog again.
                    Pref.getDefaultSharedPreferences().edit().putBoolean("p_b_r_p_a", true).apply();
                }
            });
            ((SingleButtonDialog) this.permissionDialog).setCloseListener(new SingleButtonDialog.OnCloseListener() {
                @Override
                public void onClose() {
                    GuideFragment.this.permissionDialog.dismiss();
                    // Declining leaves no way forward: the activity finishes and System.exit ends
                    // the whole process.
                    GuideFragment.this.getActivity().finish();
                    System.exit(0);
                }
            });
            // setCancelable(false) keeps the back key from dismissing it, so only the confirm and
            // close listeners end the dialog.
            this.permissionDialog.show();
        }
    }

    @Override
    public void onPause() {
        // Dismissed on pause so no dialog window is left while the page is hidden; onResume shows
        // a new one if the flag is still false.
        if (this.permissionDialog != null && this.permissionDialog.isShowing()) {
            this.permissionDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.agreement_confirm_button:
                // markAgreed stores the consent flag and the guide version, which makes
                // isGuideNeeded return false on later launches.
                GuidePrefs.markAgreed(true);
                // getActivity is null once the fragment is detached; the cast assumes the host is
                // AppEnterActivity, which is where this page is shown.
                if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                    ((AppEnterActivity) this.getActivity()).finishToMain();
                    break;
                }
                break;
            case R.id.install_agreement_text:
                // Chinese locales get the Chinese page and all others the English one; the title
                // is the link text with its 《》 brackets removed.
                this.openBrowser(this.getResources().getConfiguration().locale.getLanguage().equals("zh") ? "http://www.vendor.example/spare/agreement.html" : "http://www.vendor.example/spare/agreement_en.html", this.getString(R.string.main_guide_agreement_string_5).replace("《", "").replace("》", ""));
                break;
            case R.id.protect_privacy_text:
                this.openBrowser(this.getResources().getConfiguration().locale.getLanguage().equals("zh") ? "http://www.vendor.example/spare/explain.html" : "http://www.vendor.example/spare/explain_en.html", this.getString(R.string.main_guide_agreement_string_6).replace("《", "").replace("》", ""));
                break;
            case R.id.protect_privacy_checkbox:
                // Toggling either box enables the agree button only when both are selected, e.g.
                // unchecking privacy disables it and checking it again re-enables it if the
                // agreement box is still on.
                boolean selected = !this.privacyCheckbox.isSelected();
                this.privacyCheckbox.setSelected(selected);
                this.agreeButton.setEnabled(selected && this.agreementCheckbox.isSelected());
                break;
            case R.id.install_agreement_checkbox:
                boolean selected2 = !this.agreementCheckbox.isSelected();
                this.agreementCheckbox.setSelected(selected2);
                this.agreeButton.setEnabled(selected2 && this.privacyCheckbox.isSelected());
                break;
        }
    }

    private void openBrowser(final String url, final String title) {
        // Any Throwable while building or starting the BrowserActivity intent ends in a toast
        // instead of propagating.
        try {
            final Intent intent = new Intent(this.getActivity(), BrowserActivity.class);
            intent.setData(Uri.parse(url));
            intent.putExtra("title_name", title);
            this.getActivity().startActivity(intent);
        } catch (Throwable e) {
            Toast.makeText(this.getActivity(), R.string.main_guide_agreement_not_found_browser, Toast.LENGTH_SHORT).show();
        }
    }
}
