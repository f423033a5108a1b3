/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): one app of an app-ad template.
 */
package com.qihoo360.newssdk.apull.protocol.model.impl.app;

public class ApullAppItem {
    public String unique_id;
    public String app_name;
    public String image_url;
    public String short_desc;
    public String long_desc;
    public int form_type;
    public int banner_click;
}
