/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): its request entry point.
 * There is no news-feed server here: requests answer empty (no template, so no app ad).
 */
package com.qihoo360.newssdk.export.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo360.newssdk.apull.protocol.ApullRequestManager;
import com.qihoo360.newssdk.apull.protocol.request.ApullRequestBase;
import com.qihoo360.newssdk.protocol.model.TemplateBase;

import java.util.ArrayList;

public class RequestExport {

    /** Asks for app-ad templates of a scene; the answer (always empty) arrives on the main thread. */
    public static void requestApull(Context context, int scene, int subScene, int type, String channel,
                                    Object extra, final ApullRequestManager.Listener listener) {
        final ApullRequestBase request = new ApullRequestBase(scene, subScene, channel);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResponse(request, new ArrayList<TemplateBase>(), 0);
                }
            }
        });
    }
}
