package magic;

import android.support.v4.app.Fragment;

/**
 * Base of a password input page: reports each attempt to its Callback (the hosting screen).
 */
public class PasswordInputFragment extends Fragment {

    public interface Callback {
        boolean checkPassword(String inputPassword);

        void onCheckResult(String password, boolean passed);

        void onForgotPassword();
    }

    protected Callback lockCallback;

    protected boolean forgetPasswordEnabled;

    public void setCallback(Callback callback) {
        this.lockCallback = callback;
    }
}
