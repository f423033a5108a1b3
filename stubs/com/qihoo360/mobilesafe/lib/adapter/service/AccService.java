/*
 * Stand-in for the vendor ROM accessibility adapter library (com.qihoo360.mobilesafe.lib.adapter):
 * its accessibility service. When the system connects it, it tells the app
 * ("com.qihoo.magic.intent.accessibility.CONNECTED"); it hands each event to the app's red-envelope
 * handler. The library's own ROM automation is not here.
 */
package com.qihoo360.mobilesafe.lib.adapter.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import magic.EnvelopeAccessibilityHandler;

public class AccService extends AccessibilityService {
    private EnvelopeAccessibilityHandler envelopeHandler;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        sendBroadcast(new Intent("com.qihoo.magic.intent.accessibility.CONNECTED"));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (envelopeHandler == null) {
            envelopeHandler = new EnvelopeAccessibilityHandler(this);
        }
        envelopeHandler.onAccessibilityEvent(event);
    }

    @Override
    public void onInterrupt() {
    }
}
