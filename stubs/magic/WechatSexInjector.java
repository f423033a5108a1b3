/*
 * Stand-in for the hook inside the chat app that reads its own data: whether the user follows an
 * official account is answered as the app's other follow check does (FollowAccountChecker).
 */
package magic;

import com.dralerio.droidplugin.PluginApplication;

public class WechatSexInjector {

    public static boolean isFollowingAccount(String account) {
        return FollowAccountChecker.checkIfFollowAccount(PluginApplication.getAppContext(), account);
    }
}
