/*
 * Stand-in for the QQ share SDK's entry class (its share method keeps the SDK's obfuscated name
 * "a"). A share is handed to the QQ app as an ACTION_SEND text (title, summary, link); without
 * the QQ app the listener gets an error.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void a(Activity activity, Bundle params, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(-1, "QQ is not installed", null));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(QQ_PACKAGE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, params.getString("title"));
        intent.putExtra(Intent.EXTRA_TEXT, params.getString("summary") + " " + params.getString("targetUrl"));
        intent.putExtra("app_id", appId);
        intent.putExtra("cflag", params.getInt("cflag", 0));
        try {
            activity.startActivity(intent);
            listener.onComplete(params);
        } catch (Exception e) {
            listener.onError(new UiError(-2, e.getMessage(), null));
        }
    }
}
