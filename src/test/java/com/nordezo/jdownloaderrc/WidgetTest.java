/*
 * Tests the home-screen widget. update builds JDownloaderRCWidget.UpdateService through
 * Robolectric, checks the loading placeholders it shows first, waits until the worker thread stops
 * the service, and then inflates the views from buildUpdate into a FrameLayout so texts and images
 * can be read. Each test first prepares the server with serve and then compares speed, counts, IP
 * and status icon. One test instead saves a port with no listener to see the dashed offline
 * figures.
 */
package com.nordezo.jdownloaderrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The home-screen widget against the remote-control stand-in. */
@RunWith(AppTestRunner.class)
public class WidgetTest extends AppTestBase {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static View apply(RemoteViews views) {
        // RemoteViews hold only instructions, so they must be applied to real views before their
        // content can be read. The FrameLayout serves only as the parent.
        return views.apply(app(), new FrameLayout(app()));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void assertImage(View v, int drawable) {
        BitmapDrawable image = (BitmapDrawable) ((ImageView) v.findViewById(R.id.widget_ImageView)).getDrawable();
        // The icon arrives as a bitmap, so its resource is traced through the bitmap's shadow.
        assertEquals(drawable, shadowOf(image.getBitmap()).getCreatedFromResId());
    }

    static void assertUpdateServiceStarted() {
        // Idling first lets the broadcast or click be handled before the started service is looked
        // up. getNextStartedService also removes the intent it returns, so each call checks one
        // start.
        Ui.idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(JDownloaderRCWidget.UpdateService.class.getName(), started.getComponent().getClassName());
    }

    /** Starts the service as Android does and returns the views its update builds. */
    static View update() {
        JDownloaderRCWidget.UpdateService service = Robolectric.buildService(JDownloaderRCWidget.UpdateService.class).create()
                .startCommand(0, 1).get();
        View loading = apply(service.updateViews);
        assertEquals("loading...", text(loading, R.id.widget_speed));
        assertEquals("ip  : loading...", text(loading, R.id.widget_ip));
        assertImage(loading, R.drawable.refresh);
        // The update runs on the service's worker thread, which stops the service when done.
        Ui.waitUntil(() -> shadowOf(service).isStoppedBySelf());
        // The finished figures come from a fresh buildUpdate call, since updateViews was only
        // checked in its loading state.
        return apply(service.buildUpdate(service));
    }

    @Test
    public void anUpdateBroadcastAndATapStartTheUpdateService() throws Exception {
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}).setPackage(app().getPackageName()));
        assertUpdateServiceStarted();
        serve("9568");
        // A port that was just found free has nothing listening on it, so the widget is expected
        // to fall back to dashes.
        prefs().edit().putInt("port", StandIn.freePort()).commit();
        View offline = update();
        assertEquals("- kB/s", text(offline, R.id.widget_speed));
        assertEquals("run/done: -/-", text(offline, R.id.widget_count));
        assertEquals("ip: -", text(offline, R.id.widget_ip));
        // The tap must start the update service again. Of the recorded broadcasts, index 0 is this
        // test's update broadcast, and the next one is expected to carry no action.
        offline.findViewById(R.id.LinearLayoutWidget).performClick();
        assertUpdateServiceStarted();
        assertNull(shadowOf(app()).getBroadcastIntents().get(1).getAction());
    }

    @Test
    public void theStableWidgetShowsTheRunningFigures() throws Exception {
        serve("9568", "http://rapidgator.net/file/a1/one.iso");
        View views = update();
        assertEquals("1 kB/s", text(views, R.id.widget_speed));
        assertEquals("run/done: 1/0", text(views, R.id.widget_count));
        assertEquals("ip: " + rc.get("/get/ip"), text(views, R.id.widget_ip));
        assertImage(views, R.drawable.play);
    }

    @Test
    public void theNightlyWidgetShowsTheStoppedFigures() throws Exception {
        serve("9569", "http://rapidgator.net/file/a1/one.iso");
        // After the stop action, 0 kB/s and no running downloads are expected, and the IP is
        // checked only to be some 127.x.x.x address.
        rc.get("/action/stop");
        View views = update();
        assertEquals("0 kB/s", text(views, R.id.widget_speed));
        assertEquals("run/done: 0/0", text(views, R.id.widget_count));
        assertTrue(text(views, R.id.widget_ip).matches("ip: 127(\\.\\d+){3}"));
        assertImage(views, R.drawable.stop);
    }
}
