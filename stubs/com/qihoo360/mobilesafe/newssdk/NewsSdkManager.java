/*
 * Stand-in for the news SDK (com.qihoo360.mobilesafe.newssdk): its start-up entry.
 * Requests go straight to the news-feed server (http://news.example/), so init has nothing to set up.
 */
package com.qihoo360.mobilesafe.newssdk;

public class NewsSdkManager {
    private static final NewsSdkManager instance = new NewsSdkManager();

    public static NewsSdkManager getInstance() {
        return instance;
    }

    public void init() {
    }
}
