/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): opens an app ad's detail page.
 * There is no ad service here (requests answer empty, so no ad is ever shown): nothing to open.
 */
package com.qihoo360.newssdk.apull.view.action;

import android.content.Context;

import com.qihoo360.newssdk.apull.protocol.model.impl.TemplateApullApp;

public class ApullActionJump {

    public static void actionJumpAppDetail(Context context, TemplateApullApp app) {
    }
}
