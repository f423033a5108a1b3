/*
 * Callback contract for token messages and numbered events sent to the page navigator.
 */
package com.qihoo360.accounts.ui.v;

import magic.TokenInfo;

public interface EventHandler {

    public void onMessage(TokenInfo tokenInfo);
    public void onEvent(int action, int requestId, String data);
}
