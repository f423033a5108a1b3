/*
 * Stand-in for the news SDK (com.qihoo360.mobilesafe.newssdk): its start-up entry.
 * There is no news-feed server here; requests answer empty, so init has nothing to set up.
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
