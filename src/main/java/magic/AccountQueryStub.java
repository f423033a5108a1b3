/*
 * Answers a follow query from another process: the request's "account" string goes to
 * WechatSexInjector.isFollowingAccount and the boolean comes back under "result".
 */
package magic;

import android.os.Bundle;

public class AccountQueryStub extends CheckFollowInterface.BinderProxy {
    private static final String TAG = AccountQueryStub.class.getSimpleName();

    @Override
    public Bundle checkFollow(Bundle param) {
        // A null param returns this empty Bundle.
        Bundle result = new Bundle();
        if (param != null) {
            result.putBoolean("result", WechatSexInjector.isFollowingAccount(param.getString("account")));
        }
        return result;
    }
}
