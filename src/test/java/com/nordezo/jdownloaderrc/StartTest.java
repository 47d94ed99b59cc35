/*
 * Starts the main activity and the About screen without any server and checks what they show. On
 * the main activity these are three tabs with the client fragment tagged Main selected, and the
 * About menu item starting About. On About, both web views are loaded with their pages, the
 * version label is checked, and Up finishes the screen.
 */
package com.nordezo.jdownloaderrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void startShowsThreeTabsWithTheClientFirst() {
        JDownloaderRC activity = Robolectric.buildActivity(JDownloaderRC.class).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Main") instanceof JDownloaderRCClientFragment);

        // About is not created here; only the intent that Robolectric recorded is checked.
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aboutShowsItsPagesAndVersionAndUpClosesIt() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        WebView wv = (WebView) about.findViewById(R.id.WebViewAbout);
        // getLastLoadData is filled by loadData, so the page text must reach the view that way and
        // not through a URL.
        assertTrue(shadowOf(wv).getLastLoadData().data.contains("Remote control"));
        WebView help = (WebView) about.findViewById(R.id.WebViewHelp);
        assertTrue(shadowOf(help).getLastLoadData().data.contains("Help"));
        // The label is compared exactly, so this line must change whenever the shown version does.
        assertEquals("Version 0.1.1", ((android.widget.TextView) about.findViewById(R.id.TextViewVersion)).getText().toString());

        // android.R.id.home is the item id an Up press delivers to the options-menu handler.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
