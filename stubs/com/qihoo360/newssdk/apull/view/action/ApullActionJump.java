/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): opens an app ad's detail page.
 * The SDK's app-detail page is not rebuilt here: the jump has no effect.
 */
package com.qihoo360.newssdk.apull.view.action;

import android.content.Context;

import com.qihoo360.newssdk.apull.protocol.model.impl.TemplateApullApp;

public class ApullActionJump {

    public static void actionJumpAppDetail(Context context, TemplateApullApp app) {
    }
}
