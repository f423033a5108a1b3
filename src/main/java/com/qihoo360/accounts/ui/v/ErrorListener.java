package com.qihoo360.accounts.ui.v;

import android.os.Bundle;

/**
 * Navigation of the account pages, implemented by their host screen.
 */
public interface ErrorListener {

    void goBack();

    void openPage(String tag, Bundle args, boolean notBackable);

    /** An unrecoverable page error: leaves the page as back does. */
    void onError();
}
