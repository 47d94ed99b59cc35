/*
 * Shared helpers for the client tests. serve() starts a local server and pointAt() writes its
 * address into the saved preferences and resets the client's static state; the tests then drive
 * the app through Robolectric. settle() waits on AsyncTask's serial executor and idles the main
 * looper, so background server calls and their results are in place before assertions. The @After
 * method settles, then closes the server.
 */
package com.nordezo.jdownloaderrc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListView;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app against the remote-control stand-in, started afresh for each test. */
public abstract class AppTestBase {
    /**
     * Stays null in tests that never call serve(); stopStandIn allows for that.
     */
    StandIn rc;

    @After
    public void stopStandIn() throws Exception {
        // Refreshes still running finish within this test, not in the next one.
        settle();
        if (rc != null) rc.close();
    }

    /** Waits for the server calls queued so far, then shows their results. */
    static void settle() {
        // A marker task on the serial executor runs only after every task queued before it, so its
        // countdown means those server calls have returned.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            done.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Results posted back to the main looper, such as onPostExecute, run only when the looper
        // is idled.
        Ui.idle();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("JdownloaderRCPrefsFile", 0);
    }

    /** Starts the stand-in and points the saved settings at it. */
    void serve(String rcVersion, String... links) throws Exception {
        rc = StandIn.start("RemoteControlServer", rcVersion);
        pointAt(rc.port);
        // Slow, so that the packages are still in progress when the client polls.
        rc.get("/action/set/download/limit/1");
        // URL encoding keeps slashes and spaces inside one path segment, so a string holding
        // several space-separated links is sent as one request.
        for (String link : links) rc.get("/action/add/links/grabber0/start1/" + URLEncoder.encode(link, "ISO-8859-1"));
    }

    /** Points the saved settings at a server on this port and forgets the API a former test built. */
    static void pointAt(int port) {
        // Setting the news key to false keeps News from opening on start, where it would otherwise
        // take the first getNextStartedActivity result.
        prefs().edit().putString("ip", "127.0.0.1").putInt("port", port).putBoolean("shownews.0.1.1", false).commit();
        // api and Help_shown are static fields, so they would carry over between tests; clearing
        // them makes the next client build an API for this port and lets Help open again.
        ReflectionHelpers.setStaticField(JDownloaderRCClientFragment.class, "api", null);
        ReflectionHelpers.setStaticField(JDownloaderRCClientFragment.class, "Help_shown", false);
    }

    static JDownloaderRC start() {
        // setup() runs create, start, resume and visible, so the activity is showing and its first
        // refresh is queued.
        return Robolectric.buildActivity(JDownloaderRC.class).setup().get();
    }

    static List<String> rows(Activity a) {
        return Ui.rows((ListView) a.findViewById(android.R.id.list));
    }

    static void click(Activity a, int menuItem) {
        // clickMenuItem calls onOptionsItemSelected; settle then waits for any server call the
        // item queued.
        shadowOf(a).clickMenuItem(menuItem);
        settle();
    }

    /** Refreshes through the menu and waits for the result. */
    static void update(Activity a) {
        click(a, R.id.menu_update);
        Ui.refreshed(a);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types text into the latest dialog's field and presses its OK button. */
    static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static void press(android.app.Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // The button's listener runs from the main looper.
        Ui.idle();
        settle();
    }
}
