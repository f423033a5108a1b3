/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): an app-ad template.
 */
package com.qihoo360.newssdk.apull.protocol.model.impl;

import com.qihoo360.newssdk.apull.protocol.model.impl.app.ApullAppItem;
import com.qihoo360.newssdk.protocol.model.TemplateBase;

import java.util.List;

public class TemplateApullApp extends TemplateBase {
    public List<ApullAppItem> app_list;
    public boolean pv_reported;
    public boolean click_reported;
}
