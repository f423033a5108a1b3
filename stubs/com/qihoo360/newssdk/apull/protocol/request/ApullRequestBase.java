/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): an app-ad request (scene, subscene, channel).
 */
package com.qihoo360.newssdk.apull.protocol.request;

public class ApullRequestBase {
    public final int scene;
    public final int subScene;
    public final String channel;

    public ApullRequestBase(int scene, int subScene, String channel) {
        this.scene = scene;
        this.subScene = subScene;
        this.channel = channel;
    }
}
