package com.qihoo360.accounts.ui.v;

import android.app.Activity;
import android.view.View;

/**
 * Opens the account pages' bottom action sheets.
 */
public class DialogManager {

    private static final DialogManager INSTANCE = new DialogManager();

    public static DialogManager getInstance() {
        return INSTANCE;
    }

    public ActionSheet showActionSheet(Activity activity, View anchor, int cancelRes,
                                       ActionSheet.ItemClickListener listener, String... items) {
        ActionSheet sheet = new ActionSheet(activity, items);
        sheet.setCancelText(cancelRes);
        sheet.setItemClickListener(listener);
        sheet.showAt(anchor);
        return sheet;
    }
}
