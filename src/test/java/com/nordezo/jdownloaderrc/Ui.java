/*
 * Pumps Robolectric's paused main looper by hand while the app's work runs on other threads.
 * waitUntil alternates running posted work with short sleeps so that results from background
 * threads get delivered. idleFor advances the looper clock so that delayed posts fire. text, rows
 * and join flatten views into plain strings for assertions.
 */
package com.nordezo.jdownloaderrc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the main looper while the app's AsyncTasks run on their own threads. */
final class Ui {

    /**
     * The condition is checked after each idle pass, with 20 ms sleeps between passes. It is
     * checked before the 30-second timeout, so a condition that becomes true on the last pass
     * still succeeds.
     */
    static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs what the main looper holds now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Advances the looper's clock by millis and runs whatever became due, which is how delayed
        // posts fire in a paused looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the refresh the client tab is running, which shows its progress bar until done. */
    static void refreshed(final Activity a) {
        waitUntil(() -> a.findViewById(R.id.ProgressBarLoading).getVisibility() == View.GONE);
    }

    /** Lets the client tab's first refresh run, 500 ms after it resumed, and waits for its result. */
    static void firstRefresh(final Activity a) {
        // The 500 ms advance releases the delayed refresh. A hidden progress bar alone could also
        // hold before that refresh starts, so a non-empty status is required as well.
        idleFor(500);
        waitUntil(() -> a.findViewById(R.id.ProgressBarLoading).getVisibility() == View.GONE
                && !text(a, R.id.TextViewStatus).isEmpty());
    }

    /** Each row of a list, its text views joined with " | ". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yields an empty result instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // No recycled view is passed, so every row is built afresh.
            rows.add(join(adapter.getView(i, null, list)));
        }
        return rows;
    }

    private static String join(View v) {
        // A Button is a TextView too, so it yields its label. Groups are walked depth-first and
        // children with empty text are skipped, so a row holding a link, an empty text and a
        // button labelled Add becomes "link | Add".
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String s = join(g.getChildAt(i));
                if (!s.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(s);
            }
        }
        return sb.toString();
    }
}
