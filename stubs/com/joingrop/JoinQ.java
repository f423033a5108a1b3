/*
 * Stand-in for outside code (com.joingrop) of unknown purpose, called before an activity's
 * super.onCreate; it takes part in no job of the app, so it does nothing.
 */
package com.joingrop;

import android.app.Activity;

public class JoinQ {

    public static void Dialog(Activity activity) {
    }
}
