/*
 * Tests the RSS, search and ItemView screens. Each test saves feed URLs and titles into
 * preferences, starts the app and a FeedServer process on a free port, selects a tab, and then
 * drives the main looper until the lists fill. Feed addresses are written with PORT and filled in
 * once the port is known. holdTasks parks the AsyncTask serial executor, so a test can recreate or
 * destroy a screen before its background work ends. The search tests route HTTP through the feed
 * server with JVM proxy properties, and stopFeeds clears these and the process after every test.
 */
package com.nordezo.jdownloaderrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.nordezo.jdownloaderrcrss.ConfigRss;
import com.nordezo.jdownloaderrcrss.ItemView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The RSS and search tabs and ItemView, against the feed and remote-control stand-ins. */
@RunWith(AppTestRunner.class)
public class RssTest extends AppTestBase {
    /**
     * Set by startOnTab. It stays null in tests that never call it, which is why stopFeeds checks
     * it before closing.
     */
    StandIn feeds;

    @After
    public void stopFeeds() throws Exception {
        if (feeds != null) feeds.close();
        // These are JVM-wide system properties, so without clearing them they would stay in force
        // for every later test run in the same JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Starts both stand-ins and the app on the given tab, saving the feeds first. */
    JDownloaderRC startOnTab(int tab, String urls, String titles) throws Exception {
        // Builds a fresh controller. The four-argument form below takes one from a caller that
        // needs the controller later for lifecycle steps.
        return startOnTab(tab, urls, titles, Robolectric.buildActivity(JDownloaderRC.class));
    }

    /**
     * Order matters here. The preferences are committed before setup, so they are already saved
     * when the activity is created and resumed. The tab is chosen only after setup, and idle then
     * runs what that selection posted to the main looper.
     */
    JDownloaderRC startOnTab(int tab, String urls, String titles, ActivityController<JDownloaderRC> c) throws Exception {
        serve("9568");
        feeds = StandIn.start("FeedServer");
        prefs().edit().putString("rss_url", urls.replace("PORT", "" + feeds.port)).putString("rss_url_title", titles).commit();
        JDownloaderRC a = c.setup().get();
        a.getSupportActionBar().setSelectedNavigationItem(tab);
        Ui.idle();
        return a;
    }

    /** Holds back the AsyncTasks started from now on until the returned latch is counted down. */
    static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        // The serial executor runs one task at a time, so this blocking task keeps every AsyncTask
        // queued behind it from starting until the latch opens. Callers must count the latch down,
        // or the executor stays blocked for the rest of the JVM.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Runnable cannot throw checked exceptions, so an interruption is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        return hold;
    }

    static List<String> waitForRows(Activity a, int count) {
        // Ui.waitUntil runs the main looper between checks, so results that background tasks post
        // back can reach the list. It fails the test after 30 seconds if the row count never
        // equals count.
        Ui.waitUntil(() -> rows(a).size() == count);
        return rows(a);
    }

    static void assertOpensItemView(Activity a, String title, int item) {
        // Position 0 is clicked, so the title and item number the caller expects must belong to
        // the first row.
        shadowOf((ListView) a.findViewById(android.R.id.list)).performItemClick(0);
        // getNextStartedActivity removes the intent it returns, so each started activity is seen
        // only once.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemView.class.getName(), next.getComponent().getClassName());
        assertEquals(title, next.getStringExtra("title"));
        // Only the ending /item/N is checked, and FeedServer numbers each item by its line's index
        // among the items of feeds.tsv.
        assertTrue(next.getStringExtra("link").endsWith("/item/" + item));
    }

    @Test
    public void aChosenFeedListsItsItems() throws Exception {
        // The first address has no scheme while the second has one, and the test expects the
        // schemeless feed to load as well.
        JDownloaderRC a = startOnTab(1, "127.0.0.1:PORT/feed/linux.rss;http://127.0.0.1:PORT/feed/music.rss", "Linux;Music");
        Spinner spinner = (Spinner) a.findViewById(R.id.SpinnerRss);
        assertEquals("Linux", spinner.getAdapter().getItem(0));
        assertEquals(Arrays.asList("Debian 12 netinst | Small installer image for amd64", "Ubuntu server 24.04 | Server install image"),
                waitForRows(a, 2));
        // The wait is again for two rows, so it relies on the Music feed also having two items.
        // Row 1 is what tells this list apart from the Linux one.
        spinner.setSelection(1);
        assertEquals("Classical sampler | Public domain recordings", waitForRows(a, 2).get(1));
        assertOpensItemView(a, "Free jazz sampler", 2);
    }

    @Test
    public void configRssEditsAndSavesTheFeeds() throws Exception {
        JDownloaderRC a = startOnTab(1, "http://127.0.0.1:PORT/feed/linux.rss", "");
        Spinner spinner = (Spinner) a.findViewById(R.id.SpinnerRss);
        // With no title saved, the spinner is expected to show the URL prefixed with an
        // underscore.
        assertEquals("_http://127.0.0.1:" + feeds.port + "/feed/linux.rss", spinner.getAdapter().getItem(0));
        // Robolectric only records started activities, so ConfigRss is built by hand from the
        // recorded intent.
        shadowOf(a).clickMenuItem(R.id.rss_settings);
        Intent intent = shadowOf(a).getNextStartedActivity();
        ConfigRss config = Robolectric.buildActivity(ConfigRss.class, intent).setup().get();
        ListView list = config.getListView();
        EditText url = (EditText) config.findViewById(R.id.EditTextNewRss);
        EditText title = (EditText) config.findViewById(R.id.EditTextNewRssTitle);

        // Only the title is filled in. The expected count of 1, the saved Linux feed alone, shows
        // that this click adds nothing.
        title.setText("Nothing");
        config.findViewById(R.id.ButtonAddRss).performClick();
        assertEquals(1, list.getAdapter().getCount());
        url.setText("http://127.0.0.1:" + feeds.port + "/feed/music.rss");
        title.setText("Music");
        config.findViewById(R.id.ButtonAddRss).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // Clicking a row copies its URL back into the URL field, and the assertion below checks
        // this.
        shadowOf(list).performItemClick(0);
        assertEquals("http://127.0.0.1:" + feeds.port + "/feed/linux.rss", url.getText().toString());
        // Row 0 is deleted through its own Del button. rows joins each row's texts, which gives
        // "Music | Del" for the one left.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ButtonDelLinkRss).performClick();
        assertEquals(Arrays.asList("Music | Del"), Ui.rows(list));
        // Saving ends ConfigRss with RESULT_FIRST_USER and writes the remaining feed to both
        // preferences. The main activity sees the change only once receiveResult hands it that
        // result, after which its spinner shows the new title.
        config.findViewById(R.id.ButtonSaveRss).performClick();

        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(config).getResultCode());
        assertEquals("http://127.0.0.1:" + feeds.port + "/feed/music.rss", prefs().getString("rss_url", null));
        assertEquals("Music", prefs().getString("rss_url_title", null));
        shadowOf(a).receiveResult(intent, Activity.RESULT_FIRST_USER, new Intent());
        assertEquals("Music", spinner.getAdapter().getItem(0));
    }

    @Test
    public void aFeedAddedWithoutTitleKeepsEachTitleBesideItsUrl() {
        ConfigRss config = Robolectric.buildActivity(ConfigRss.class).setup().get();
        // The first feed has an empty title and the second has a title. After saving and
        // reopening, each title must still sit beside its own URL, with the untitled one shown as
        // an underscore plus its URL.
        for (String[] feed : new String[][] {{"http://a/one.rss", ""}, {"http://a/two.rss", "Two"}}) {
            ((EditText) config.findViewById(R.id.EditTextNewRss)).setText(feed[0]);
            ((EditText) config.findViewById(R.id.EditTextNewRssTitle)).setText(feed[1]);
            config.findViewById(R.id.ButtonAddRss).performClick();
        }
        config.findViewById(R.id.ButtonSaveRss).performClick();
        // A second ConfigRss instance can only read back what was saved, so this checks
        // persistence and not the first screen's in-memory list.
        ConfigRss reopened = Robolectric.buildActivity(ConfigRss.class).setup().get();
        assertEquals(Arrays.asList("_http://a/one.rss | Del", "Two | Del"), Ui.rows(reopened.getListView()));
    }

    @Test
    public void itemViewListsTheFilteredLinksAndAddsThem() throws Exception {
        // startOnTab is used here only to get both servers running. ItemView is then built
        // directly from an intent carrying the item's title and page link.
        JDownloaderRC a = startOnTab(0, "", "");
        Intent open = new Intent(a, ItemView.class).putExtra("title", "Debian 12 netinst")
                .putExtra("link", "http://127.0.0.1:" + feeds.port + "/item/0");
        ItemView view = Robolectric.buildActivity(ItemView.class, open).setup().get();
        assertEquals("Debian 12 netinst", Ui.text(view, R.id.TextViewItemTitle));
        ListView list = view.getListView();
        // The test treats a non-null adapter as the end of the page load.
        Ui.waitUntil(() -> list.getAdapter() != null);
        List<String> filtered = Ui.rows(list);
        // Only the two file-hosting links are expected. The item page's link back to its feed does
        // not appear in the filtered list.
        assertEquals(Arrays.asList("http://rapidgator.net/file/4f2a/debian-12-netinst.iso | Add",
                "http://uploaded.net/file/k8d1/debian-12-netinst.iso | Add"), filtered);
        ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.ImageViewIcon);
        // getCreatedFromResId tells which drawable resource the icon came from, here the one for
        // the rapidgator host of row 0.
        assertEquals(R.drawable.rapidgator, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Menu item 1 switches the filter. The first click shows every link on the page, 4 of them
        // with the page's own link first. The second click returns to the filtered two.
        shadowOf(view).clickMenuItem(1);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(open.getStringExtra("link") + " | Add", Ui.rows(list).get(0));
        shadowOf(view).clickMenuItem(1);
        assertEquals(filtered, Ui.rows(list));
        // Menu item 0 opens the page outside the app, which shows up as an ACTION_VIEW intent.
        shadowOf(view).clickMenuItem(0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(view).getNextStartedActivity().getAction());

        // Row 1 is the uploaded.net link. Its Add button must leave exactly one download on the
        // server that rc reads.
        list.getAdapter().getView(1, null, list).findViewById(R.id.ButtonAddLink).performClick();
        assertEquals("1", rc.get("/get/downloads/allcount"));
    }

    @Test
    public void aRecreatedItemViewListsEachLinkOnce() throws Exception {
        startOnTab(0, "", "");
        Intent open = new Intent().putExtra("title", "Debian 12 netinst").putExtra("link", "http://127.0.0.1:" + feeds.port + "/item/0");
        // Tasks are held so that the first ItemView's load is still pending when recreate builds a
        // second instance. After release both loads may finish, yet the list must hold the 2
        // filtered links once and no dialog may remain showing.
        CountDownLatch hold = holdTasks();
        ActivityController<ItemView> c = Robolectric.buildActivity(ItemView.class, open).setup();
        c.recreate();
        hold.countDown();
        settle();
        assertEquals(2, c.get().getListView().getAdapter().getCount());
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }

    @Test
    public void aPageRedirectingToItselfEndsInALoadingError() throws Exception {
        // Port 0 lets the OS pick a free port, which the next line reads back.
        HttpServer loop = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String self = "http://127.0.0.1:" + loop.getAddress().getPort() + "/page";
        // Every request is answered with a 302 pointing at the same URL, so a client that follows
        // redirects never reaches a page. The -1 length sends no body.
        loop.createContext("/", ex -> {
            ex.getResponseHeaders().set("Location", self);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        loop.start();
        try {
            ItemView view = Robolectric.buildActivity(ItemView.class, new Intent().putExtra("link", self)).setup().get();
            Ui.waitUntil(() -> view.getListView().getAdapter() != null);
            // The failure is read from the latest alert dialog, because the list itself stays
            // without content.
            assertEquals("Too many redirects", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            // stop(0) shuts the server down at once, even when an assertion above has failed.
            loop.stop(0);
        }
    }

    @Test
    public void aSearchListsTheMatchingItems() throws Exception {
        JDownloaderRC a = startOnTab(2, "", "");
        // Pointing the JVM's HTTP proxy at the feed server sends the search request there.
        // FeedServer serves /rss.rss whatever host the absolute URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + feeds.port);
        EditText search = (EditText) a.findViewById(R.id.editTextSearch);
        search.setText("jazz sampler");
        // Only a key-down Enter is dispatched, and that alone must start the search.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // FeedServer requires every query word in the title plus description, so "jazz sampler"
        // has to yield just this one item.
        assertEquals(Arrays.asList("Free jazz sampler | Creative Commons jazz album"), waitForRows(a, 1));
        assertOpensItemView(a, "Free jazz sampler", 2);
    }

    @Test
    public void aSearchEndingAfterItsScreenIsGoneIsDropped() throws Exception {
        // The controller is kept so that the test can drive the activity's lifecycle down to
        // destroy.
        ActivityController<JDownloaderRC> c = Robolectric.buildActivity(JDownloaderRC.class);
        JDownloaderRC a = startOnTab(2, "", "", c);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + feeds.port);
        // Holding tasks keeps the search from finishing before the screen is destroyed. Releasing
        // them afterwards makes its result arrive with no screen, and the test passes as long as
        // nothing throws while that result is delivered.
        CountDownLatch hold = holdTasks();
        EditText search = (EditText) a.findViewById(R.id.editTextSearch);
        search.setText("jazz");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        c.pause().stop().destroy();
        hold.countDown();
        settle();
    }
}
