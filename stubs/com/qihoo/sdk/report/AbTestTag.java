/*
 * Stand-in for the vendor statistics SDK (com.qihoo.sdk.report): A/B-test tag attached to an event.
 */
package com.qihoo.sdk.report;

public class AbTestTag {
}
