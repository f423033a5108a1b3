/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): its template cache.
 * Requests answer empty here, so nothing is cached and there is nothing to refresh.
 */
package com.qihoo360.newssdk.support.cache;

import com.qihoo360.newssdk.protocol.model.TemplateBase;

public class TemplateCacheUtil {

    public static void refresh(TemplateBase template) {
    }
}
