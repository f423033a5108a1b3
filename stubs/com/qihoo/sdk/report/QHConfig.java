/*
 * Stand-in for the vendor statistics SDK (com.qihoo.sdk.report): its configuration, kept in fields.
 */
package com.qihoo.sdk.report;

public class QHConfig {

    static volatile String basePath;
    static volatile String versionName;
    static volatile boolean fileNameUseAppkey;
    static volatile ReportServerAddress reportServer;

    public static void setBasePath(String path) {
        basePath = path;
    }

    public static void setVersionName(String name) {
        versionName = name;
    }

    public static void setFileNameUseAppkey(boolean use) {
        fileNameUseAppkey = use;
    }

    public static void setReportServer(ReportServerAddress address) {
        reportServer = address;
    }

}
