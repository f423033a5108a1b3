/*
 * Shows a pattern lock and checks the drawn pattern through the inherited lockCallback, which
 * decides whether it is right and receives each result. Views are bound in onViewCreated, after
 * which the pattern listener is live. A more button opens a popup that shares the same callback.
 */
package magic;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.magic.view.SetMorePopupWindow;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.passwdsdkui.widget.PatternLoginInputView2;
import com.qihoo360.mobilesafe.update.AppEnv;

public class LockCheckFragment extends PasswordInputFragment implements View.OnClickListener {

    private static final String TAG = LockCheckFragment.class.getSimpleName();
    private View rootView;
    private PatternLoginInputView2 patternInput;
    private TextView changeModeText;
    private ImageView moreImage;

    private String enteredPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lock_check, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        this.bindViews();
    }

    protected void setupPatternListener() {
        patternInput.setOnTextChangeLenstener(new PatternLoginInputView2.OnTextChangeListener() {
            @Override
            public void onInputStart() {
                // Clears any earlier wrong-pattern state before the next attempt is drawn.
                patternInput.resetState();
            }

            @Override
            public void onInputComplete(String passwd) {
                // An empty pattern counts as wrong without asking the callback. With no callback
                // set, a non-empty pattern is neither accepted nor rejected.
                if (TextUtils.isEmpty(passwd)) {
                    onPatternWrong();
                } else {
                    if (lockCallback != null) {
                        if (lockCallback.checkPassword(passwd)) {
                            enteredPassword = passwd;
                            onPatternPassed();
                        } else {
                            onPatternWrong();
                        }
                    }
                }
            }

            @Override
            public void onInputCancel() {
            }
        });
    }

    protected void onPatternPassed() {
        // The drawn pattern is cleared before success is reported.
        patternInput.clearPattern();
        if (lockCallback != null) {
            lockCallback.onCheckResult(enteredPassword, true);
        }
    }

    /**
     * enteredPassword still holds the last accepted pattern, or null if none was accepted, and
     * that value is what the failure report passes.
     */
    protected void onPatternWrong() {
        String textWrong = getString(R.string.psui_enter_wrong_password);
        patternInput.setTipText(textWrong);
        patternInput.showTip(getString(R.string.psui_enter_wrong_password), true);
        if (lockCallback != null) {
            lockCallback.onCheckResult(enteredPassword, false);
        }
    }

    private void bindViews() {
        patternInput = (PatternLoginInputView2) rootView.findViewById(R.id.login_view);
        patternInput.setTipViewVisibility(View.GONE);
        patternInput.setInitText(R.string.psui_lock_draw_pattern);

        changeModeText = (TextView) rootView.findViewById(R.id.login_change_lock_mode);
        changeModeText.setText(R.string.psui_lock_forget_password);
        // The next setVisibility call leaves the text hidden whatever forgetPasswordEnabled holds,
        // although its click listener stays set.
        changeModeText.setVisibility(forgetPasswordEnabled ? View.VISIBLE : View.GONE);
        changeModeText.setOnClickListener(this);
        changeModeText.setVisibility(View.GONE);

        moreImage = (ImageView) rootView.findViewById(R.id.lock_set_more_img);
        moreImage.setOnClickListener(this);
        setupPatternListener();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_change_lock_mode:
                if (lockCallback != null) {
                    lockCallback.onForgotPassword();
                }
                break;
            case R.id.lock_set_more_img:
                StatisticsReporter.reportSimpleEvent("lock_screen_set_click_more");
                showMorePopup(v);
                break;
            default:
                break;
        }
    }

    private void showMorePopup(View anchor) {
        LinearLayout layout = new LinearLayout(AppEnv.context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        View customView = getActivity().getLayoutInflater().inflate(R.layout.layout_set_more_pop_win, layout, true);
        SetMorePopupWindow moreByPhonePop = new SetMorePopupWindow(customView, getActivity());
        // The popup gets the same lockCallback, so actions chosen there report through it.
        moreByPhonePop.setLockCallback(lockCallback);

        // The two-argument getDrawable with a theme exists from API 21, so older releases use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            moreByPhonePop.setBackgroundDrawable(getResources().getDrawable(
                    android.R.color.transparent, null));
        } else {
            moreByPhonePop.setBackgroundDrawable(getResources().getDrawable(
                    android.R.color.transparent));
        }
        int[] onScreenLocation = new int[2];
        anchor.getLocationOnScreen(onScreenLocation);

        // Places the popup four anchor widths left of the anchor and just below it. For example,
        // an anchor at x 900 and y 100 that is 60 wide and 60 tall gives x 660 and y 160 plus 6 dp
        // converted to pixels.
        moreByPhonePop.showAtLocation(anchor, Gravity.NO_GRAVITY,
                onScreenLocation[0] - anchor.getWidth() * 3 - anchor.getWidth(),
                onScreenLocation[1] + anchor.getHeight() + UiUtils
                        .dpToPx(getActivity(), 6));
    }
}
