/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): its template cache.
 * Templates are not cached here (each request asks the news-feed server): a refresh has no effect.
 */
package com.qihoo360.newssdk.support.cache;

import com.qihoo360.newssdk.protocol.model.TemplateBase;

public class TemplateCacheUtil {

    public static void refresh(TemplateBase template) {
    }
}
