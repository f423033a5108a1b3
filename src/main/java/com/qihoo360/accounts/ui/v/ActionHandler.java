/*
 * Callback contract that receives a finished login token or a numbered action request.
 */
package com.qihoo360.accounts.ui.v;

import magic.TokenInfo;

public interface ActionHandler {

    public void onResult(TokenInfo tokenInfo);

    public boolean onAction(int action, int requestId, String data);
}
