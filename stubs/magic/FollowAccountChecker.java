/*
 * Stand-in for reading the chat app's own data (whether the user already follows an official
 * account). That data lives inside the chat app, which cannot run here, so no account is followed.
 */
package magic;

import android.content.Context;

public class FollowAccountChecker {

    public static boolean checkIfFollowAccount(Context context, String account) {
        return false;
    }
}
