/*
 * Stand-in for the ad SDK (com.qihoo.msadsdk): the ad sources.
 */
package com.qihoo.msadsdk.comm.source;

public enum MSSource {
    DOTTING_ICON
}
