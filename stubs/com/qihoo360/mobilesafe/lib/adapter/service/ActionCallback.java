/*
 * Stand-in for the vendor ROM accessibility adapter library (com.qihoo360.mobilesafe.lib.adapter):
 * the listener of a permission page opened for the user (the app passes none).
 */
package com.qihoo360.mobilesafe.lib.adapter.service;

public interface ActionCallback {
}
