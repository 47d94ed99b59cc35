/*
 * Same screen and Up handling as Help, but loads the News.html asset.
 */
package com.nordezo.jdownloaderrc;

/**
 * Screen showing the bundled News page, opened once per news version by the client tab.
 */
public class News extends Help {

    @Override
    protected String getPage() {
        return "News.html";
    }
}
