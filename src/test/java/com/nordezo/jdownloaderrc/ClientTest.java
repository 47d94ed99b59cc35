/*
 * Each test starts a new local server with serve(), may seed preferences, launches JDownloaderRC
 * with Robolectric, and checks screen text, toasts, started intents, notifications, or the
 * server's own state read back with rc.get. Server calls run as background tasks, so every check
 * follows settle(), update() or one of the Ui waits. statusAndRows and removeFirstPackage each run
 * one scenario that the tests repeat under two server versions.
 */
package com.nordezo.jdownloaderrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nordezo.jdownloaderrc_api.DownloadPackage;
import com.nordezo.jdownloaderrc_api.JDownloader_API_NIGHTLY;
import com.nordezo.jdownloaderrc_api.JDownloader_API_STABLE;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The client tab's features, inside JDownloaderRC, against the remote-control stand-in. */
@RunWith(AppTestRunner.class)
public class ClientTest extends AppTestBase {
    /**
     * A package row: [in progress/total] name, then done/total size in MB with comma decimals,
     * speed in kB/s, time left as h:mm:ss and a whole percent, joined by " | ".
     */
    static final String ROW = "\\[\\d/\\d] \\S+ \\| \\d+,\\d\\d MB/\\d+,\\d\\d MB \\| \\d+ kB/s \\| \\d+:\\d\\d:\\d\\d left \\| \\d+%";

    void statusAndRows(String rcVersion, Class<?> api) throws Exception {
        // The first string holds two links whose names share the stem "first", giving one package
        // of two files; the second string gives the package "second".
        serve(rcVersion, "http://rapidgator.net/file/a1/first.iso http://uploaded.net/file/b2/first.part2.rar",
                "http://mega.nz/file/c3/second.zip");
        // With one download allowed, only first is active, so its row starts "[1/2]" while second
        // stays at "[0/1]" and "0%".
        rc.get("/action/set/download/max/1");
        JDownloaderRC a = start();
        Ui.firstRefresh(a);

        // The client picks its API class from the version the server reports; the two tests pass
        // "9568" and "9569".
        assertEquals(api, JDownloaderRCClientFragment.getAPI(a).getClass());
        assertEquals("RUNNING", Ui.text(a, R.id.TextViewStatus));
        // The speed shown matches the 1 kB/s limit that serve() sets.
        assertTrue(Ui.text(a, R.id.TextViewGlobalInfos), Ui.text(a, R.id.TextViewGlobalInfos).matches("packages : 1/0 - speed : 1 Kb/s"));
        List<String> rows = rows(a);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches(ROW) && rows.get(0).startsWith("[1/2] first |"));
        assertTrue(rows.get(1), rows.get(1).matches(ROW) && rows.get(1).startsWith("[0/1] second |") && rows.get(1).endsWith("| 0%"));
    }

    @Test
    public void statusAndPackagesOnTheStableApi() throws Exception {
        statusAndRows("9568", JDownloader_API_STABLE.class);
    }

    @Test
    public void statusAndPackagesOnTheNightlyApi() throws Exception {
        statusAndRows("9569", JDownloader_API_NIGHTLY.class);
        // Once the nightly client has started, the server's config has both adding flags on.
        assertTrue(rc.get("/get/config").contains("startafteradding=true autoadding=true"));
    }

    @Test
    public void shortViewFetchesOnlyTheCurrentList() throws Exception {
        serve("9568", "http://rapidgator.net/file/a1/first.iso", "http://mega.nz/file/c3/second.zip");
        rc.get("/action/set/download/max/1");
        // With shortview only the current list is fetched, so the waiting package second is
        // missing, and first, with a single link, shows "[1/1]".
        prefs().edit().putBoolean("shortview", true).commit();
        JDownloaderRC a = start();
        Ui.firstRefresh(a);
        assertEquals(1, rows(a).size());
        assertTrue(rows(a).get(0).startsWith("[1/1] first |"));
    }

    @Test
    public void autoRefreshPollsAtTheSavedDelayOnlyWhenOn() throws Exception {
        serve("9568");
        // refreshDelay is in milliseconds: at 4900 ms the old status still shows, and just past
        // 5000 ms the next poll shows RUNNING.
        prefs().edit().putInt("refreshDelay", 5000).commit();
        JDownloaderRC a = start();
        Ui.firstRefresh(a);
        // The server's state is changed directly, so the client can only see it through its next
        // poll.
        rc.get("/action/start");
        Ui.idleFor(4900);
        assertEquals("NOT_RUNNING", Ui.text(a, R.id.TextViewStatus));
        Ui.idleFor(100);
        Ui.waitUntil(() -> Ui.text(a, R.id.TextViewStatus).equals("RUNNING"));

        // autoRefresh is read when the second activity starts; ten seconds later it still shows
        // the status from its first refresh.
        prefs().edit().putBoolean("autoRefresh", false).commit();
        JDownloaderRC manual = start();
        Ui.firstRefresh(manual);
        rc.get("/action/stop");
        Ui.idleFor(10000);
        assertEquals("RUNNING", Ui.text(manual, R.id.TextViewStatus));
    }

    @Test
    public void noServerShowsTheErrorAndOpensHelpOnce() throws Exception {
        serve("9568");
        // A port with no listener, so the connection is refused and the error text becomes the
        // status.
        prefs().edit().putInt("port", StandIn.freePort()).commit();
        JDownloaderRC a = start();
        Ui.firstRefresh(a);

        assertTrue(Ui.text(a, R.id.TextViewStatus).contains("refused"));
        assertTrue(toast().endsWith(a.getString(R.string.message_error_connexion)));
        assertEquals(Help.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // update() refreshes and waits, so the missing second Help start is not a timing accident.
        update(a);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void addLinksSendsEveryLinkInTheText() throws Exception {
        serve("9568");
        JDownloaderRC a = start();
        click(a, R.id.menu_add_links);
        // Links are picked out of the surrounding words and the line break, and the trailing ">"
        // is not taken as part of the second link; the server then holds two.
        answer("get http://rapidgator.net/file/a1/one.iso and\nhttps://mega.nz/file/c3/two.zip>");
        assertEquals("2 links added", toast());
        assertEquals("2", rc.get("/get/downloads/allcount"));
    }

    @Test
    public void controlActionsToastTheServersReply() throws Exception {
        serve("9568");
        JDownloaderRC a = start();
        // This item toggles: from an idle server it starts downloads, and the restart later leaves
        // the server NOT_RUNNING.
        click(a, R.id.menu_stop_start);
        assertEquals("Downloads started", toast());
        assertEquals("RUNNING", rc.get("/get/downloadstatus"));
        click(a, R.id.menu_pause);
        assertEquals("Downloads paused", toast());
        click(a, R.id.menu_reconnect);
        assertEquals("Reconnect started", toast());
        click(a, R.id.menu_restart);
        assertEquals("Restarting", toast());
        assertEquals("NOT_RUNNING", rc.get("/get/downloadstatus"));

        click(a, R.id.menu_shutdown);
        // Shutdown asks first; the negative button sends nothing, so after a refresh the server
        // still answers NOT_RUNNING.
        press(ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Ui.refreshed(a);
        assertEquals("NOT_RUNNING", Ui.text(a, R.id.TextViewStatus));
        click(a, R.id.menu_shutdown);
        press(ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Shutting down", toast());
        // After the positive button the server stops; waitUntil polls until rc reports it is no
        // longer alive.
        Ui.waitUntil(() -> !rc.isAlive());
    }

    @Test
    public void aSilentServerLeavesTheMenuFree() throws Exception {
        // A backlog of 50 lets the connections queue without ever being served, so each request
        // would block until its timeout.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            pointAt(silent.getLocalPort());
            JDownloaderRC a = start();
            long begin = System.currentTimeMillis();
            shadowOf(a).clickMenuItem(R.id.menu_pause);
            shadowOf(a).clickMenuItem(R.id.menu_activate_premium);
            // Both clicks must return within 5 s, so the menu handlers do not wait on the network
            // on the main thread.
            assertTrue(System.currentTimeMillis() - begin < 5000);
        }
    }

    @Test
    public void premiumAndLimitsAreSet() throws Exception {
        serve("9568");
        JDownloaderRC a = start();
        // Each premium change shows up both in the reply toast and in the server's config.
        click(a, R.id.menu_desactivate_premium);
        assertEquals("Premium disabled", toast());
        assertTrue(rc.get("/get/config").contains("premium=false"));
        click(a, R.id.menu_activate_premium);
        assertEquals("Premium enabled", toast());

        click(a, R.id.menu_set_speed_limit);
        answer("50");
        assertEquals("Speed limit set to 50 kB/s", toast());
        assertEquals("50", rc.get("/get/speedlimit"));

        click(a, R.id.menu_set_max_download);
        // An empty answer sends nothing: the latest toast is still the speed-limit one and the
        // server keeps maxdownloads=3.
        answer("");
        assertEquals("Speed limit set to 50 kB/s", toast());
        assertTrue(rc.get("/get/config").contains("maxdownloads=3"));
        click(a, R.id.menu_set_max_download);
        answer("2");
        assertEquals("Max downloads set to 2", toast());
    }

    @Test
    public void savedSettingsAreReloadedByTheClient() throws Exception {
        serve("9568");
        int port = rc.port;
        // A wrong port and non-default values, so the settings screen must load what was saved and
        // saving must correct the port.
        prefs().edit().putInt("port", StandIn.freePort()).putInt("refreshDelay", 45000).putString("fontSize", "Little").commit();
        JDownloaderRC a = start();
        click(a, R.id.menu_config);
        Intent configIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(Config.class.getName(), configIntent.getComponent().getClassName());

        Config config = Robolectric.buildActivity(Config.class, configIntent).setup().get();
        Spinner delay = (Spinner) config.findViewById(R.id.spinnerDelay);
        Spinner font = (Spinner) config.findViewById(R.id.spinnerFontSize);
        // The saved delay shows as the smallest entry at or above it.
        assertEquals(2, delay.getSelectedItemPosition());
        // The saved font size "Little" is the first entry of the font spinner.
        assertEquals(0, font.getSelectedItemPosition());
        ((EditText) config.findViewById(R.id.EditTextPort)).setText(" " + port + " ");
        delay.setSelection(0);
        font.setSelection(2);
        ((CheckBox) config.findViewById(R.id.CheckBoxShortView)).setChecked(true);
        CheckBox notify = (CheckBox) config.findViewById(R.id.CheckBoxNotify);
        // Unchecking notify disables the vibrate box, and unchecking auto refresh disables the
        // delay spinner below.
        notify.performClick();
        assertFalse(config.findViewById(R.id.CheckBoxVibrate).isEnabled());
        ((CheckBox) config.findViewById(R.id.CheckBoxRefresh)).performClick();
        assertFalse(delay.isEnabled());
        config.findViewById(R.id.ButtonSaveConfig).performClick();

        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        SharedPreferences p = prefs();
        assertEquals(port, p.getInt("port", 0));
        // Delay entry 0 is saved as 5000 ms and font entry 2 as "Big".
        assertEquals(5000, p.getInt("refreshDelay", 0));
        assertEquals("Big", p.getString("fontSize", null));
        assertTrue(p.getBoolean("shortview", false));
        assertFalse(p.getBoolean("notify", true));
        assertFalse(p.getBoolean("autoRefresh", true));

        // Delivering RESULT_OK makes the client refresh with the saved port, so the status now
        // comes from the live server.
        shadowOf(a).receiveResult(configIntent, Activity.RESULT_OK, new Intent());
        Ui.firstRefresh(a);
        assertEquals("NOT_RUNNING", Ui.text(a, R.id.TextViewStatus));
    }

    @Test
    public void aBadPortSavesNothingAndKeepsTheSettingsOpen() {
        prefs().edit().putString("ip", "old").commit();
        Config config = Robolectric.buildActivity(Config.class).setup().get();
        ((EditText) config.findViewById(R.id.EditTextIP)).setText("new");
        ((EditText) config.findViewById(R.id.EditTextPort)).setText("");
        config.findViewById(R.id.ButtonSaveConfig).performClick();
        assertFalse(config.isFinishing());
        assertTrue(toast().contains("input string"));
        assertEquals("old", prefs().getString("ip", null));
    }

    @Test
    public void aFinishedPackageIsNotified() throws Exception {
        serve("9568", "http://rapidgator.net/file/a1/done.iso");
        // Sound is on and vibrate is left off, so the notification gets DEFAULT_SOUND but not
        // DEFAULT_VIBRATE.
        prefs().edit().putBoolean("notify_sound", true).commit();
        JDownloaderRC a = start();
        Ui.firstRefresh(a);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is posted while the package is still in progress.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // Lifting the limit lets the package finish; waitFinished polls through the same API
        // object the client uses.
        rc.get("/action/set/download/limit/0");
        StandIn.waitFinished(JDownloaderRCClientFragment.getAPI(a), "1");
        update(a);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("done finished", posted.get(0).tickerText.toString());
        assertTrue((posted.get(0).defaults & Notification.DEFAULT_SOUND) != 0);
        assertEquals(0, posted.get(0).defaults & Notification.DEFAULT_VIBRATE);
        // A second refresh posts nothing new for the package that already finished.
        update(a);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void aTapOpensThePackageTheListShows() throws Exception {
        serve("9568", "http://rapidgator.net/file/a1/first.iso", "http://mega.nz/file/c3/second.zip");
        rc.get("/action/set/download/max/1");
        ActivityController<JDownloaderRC> c = Robolectric.buildActivity(JDownloaderRC.class).setup();
        JDownloaderRC a = c.get();
        Ui.firstRefresh(a);
        // In the background the refresh every 15 minutes fetches only the current list.
        c.pause();
        Ui.idleFor(900000);
        settle();
        c.resume();
        // Background refreshes fetch only the current list, which holds first alone; a tap on row
        // 1 must still open second, the package shown there.
        shadowOf((ListView) a.findViewById(android.R.id.list)).performItemClick(1);
        DownloadPackage tapped = (DownloadPackage) shadowOf(a).getNextStartedActivity().getSerializableExtra("package");
        assertEquals("second", tapped.getPackageName());
    }

    @Test
    public void noRefreshRunsAfterTheScreenIsGone() throws Exception {
        serve("9568");
        ActivityController<JDownloaderRC> c = Robolectric.buildActivity(JDownloaderRC.class).setup();
        Ui.firstRefresh(c.get());
        TextView status = (TextView) c.get().findViewById(R.id.TextViewStatus);
        // The screen is destroyed and the server closed before 15 minutes pass; a refresh running
        // afterwards would write an error into the status view kept here.
        c.pause().stop().destroy();
        rc.close();
        Ui.idleFor(900000);
        settle();
        assertEquals("NOT_RUNNING", status.getText().toString());
    }

    /** Opens the first package's details at the saved font size and presses remove. */
    void removeFirstPackage(String rcVersion) throws Exception {
        // Both links share the stem "pack", making one package with two files.
        serve(rcVersion, "http://rapidgator.net/file/a1/pack.iso http://uploaded.net/file/b2/pack.rar");
        prefs().edit().putString("fontSize", "Big").commit();
        JDownloaderRC a = start();
        Ui.firstRefresh(a);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(a).getNextStartedActivity();
        DetailedPackageView view = Robolectric.buildActivity(DetailedPackageView.class, details).setup().get();
        assertEquals("pack", view.getTitle().toString());
        List<String> rows = Ui.rows(view.getListView());
        assertEquals(2, rows.size());
        // Each file row alternates labels and values: file, hoster, done percent, speed and
        // status.
        assertTrue(rows.get(0), rows.get(0).matches("File: \\| pack.iso \\| Hoster: \\| rapidgator.net \\| Done: \\| \\d+,\\d\\d% \\| Speed: \\| \\d+ kB/s \\| Status: \\| Downloading"));
        TextView name = (TextView) view.getListView().getAdapter().getView(1, null, view.getListView()).findViewById(R.id.info_filename);
        assertEquals("pack.rar", name.getText().toString());
        // The saved "Big" size gives 16 sp for the file name.
        assertEquals(16f, name.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        ((Button) view.findViewById(R.id.ButtonRemovePackage)).performClick();
    }

    @Test
    public void packageDetailsOnTheStableApiCannotRemove() throws Exception {
        removeFirstPackage("9568");
        // The stable reply is its fixed message, and the server still holds both links.
        assertEquals("Functionality only avaible on nightly build of JDownloader", toast());
        assertEquals("2", rc.get("/get/downloads/allcount"));
    }

    @Test
    public void packageDetailsOnTheNightlyApiRemoveThePackage() throws Exception {
        // With version "-1" the removal goes through, and the all-count drops to "0".
        removeFirstPackage("-1");
        assertEquals("Package removed: pack", toast());
        assertEquals("0", rc.get("/get/downloads/allcount"));
    }

    @Test
    public void newsOpensOncePerVersionKey() throws Exception {
        serve("9568");
        // Without the key the client opens News on start and saves the key as false, so the second
        // start opens nothing.
        prefs().edit().remove("shownews.0.1.1").commit();
        JDownloaderRC a = start();
        assertEquals(News.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().getBoolean("shownews.0.1.1", true));
        JDownloaderRC again = start();
        assertNull(shadowOf(again).getNextStartedActivity());
        News news = Robolectric.buildActivity(News.class).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) news.findViewById(R.id.WebViewPage)).getLastLoadData().data.contains("new"));
    }

    @Test
    public void sharedLinksAreSentFromEitherActivity() throws Exception {
        serve("9568");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http%3A%2F%2Fmega.nz%2Ffile%2Fc3%2Fshared.zip");
        JDownloaderRC_Background background = Robolectric.buildActivity(JDownloaderRC_Background.class, share).setup().get();
        assertTrue(background.isFinishing());
        assertEquals(background.getString(R.string.message_links_added), toast());
        assertEquals("1", rc.get("/get/downloads/allcount"));

        // The main activity also handles ACTION_SEND when it starts, raising the count to "2".
        Robolectric.buildActivity(JDownloaderRC.class, share).setup();
        assertEquals("2", rc.get("/get/downloads/allcount"));
    }
}
