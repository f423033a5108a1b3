/*
 * Stand-in for the vendor ROM accessibility adapter library (com.qihoo360.mobilesafe.lib.adapter):
 * the outcome of a service-driven action; exception holds the failure, if any.
 */
package com.qihoo360.mobilesafe.lib.adapter.service;

public class ServiceResult {
    public Throwable exception;

    public ServiceResult(Throwable exception) {
        this.exception = exception;
    }
}
