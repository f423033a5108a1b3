/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): the app-ad request callback.
 */
package com.qihoo360.newssdk.apull.protocol;

import com.qihoo360.newssdk.apull.protocol.request.ApullRequestBase;
import com.qihoo360.newssdk.protocol.model.TemplateBase;

import java.util.List;

public class ApullRequestManager {

    public interface Listener {
        void onResponse(ApullRequestBase request, List<TemplateBase> templates, int code);
    }
}
