/*
 * Stand-in for the vendor ROM accessibility adapter library (com.qihoo360.mobilesafe.lib.adapter):
 * one step of an automated permission request, handed to PermissionCallback.
 */
package com.qihoo360.mobilesafe.lib.adapter.service;

public class StepInfo {
}
