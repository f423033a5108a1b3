package com.dralerio.droidplugin.utils;

/**
 * Report switches of the engine. Nothing in the app asks for the survival feedback report, so it
 * stays off.
 */
public class ReportUtils {

    public static boolean shouldReportSurvival() {
        return false;
    }
}
