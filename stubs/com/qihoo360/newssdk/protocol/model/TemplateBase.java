/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): base of the templates a request answers with.
 */
package com.qihoo360.newssdk.protocol.model;

public class TemplateBase {
}
