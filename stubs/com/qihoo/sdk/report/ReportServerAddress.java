/*
 * Stand-in for the vendor statistics SDK (com.qihoo.sdk.report): the report server addresses.
 * The stand-in sends nothing, so the addresses are only kept.
 */
package com.qihoo.sdk.report;

public class ReportServerAddress {

    public final String normal;
    public final String feedback;
    public final String crash;

    public ReportServerAddress(String normal, String feedback, String crash) {
        this.normal = normal;
        this.feedback = feedback;
        this.crash = crash;
    }
}
