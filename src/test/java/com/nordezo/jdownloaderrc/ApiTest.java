/*
 * Builds API objects directly against a local server started by StandIn and checks each call's
 * reply text, along with how the server's state changes from one call to the next. It then checks
 * three client-side rules without the app: SaxPackageHandler replaces its list on each parse, a
 * short read timeout ends a request nobody answers, and PackageAdapter formats and styles rows.
 * The server tests use try-with-resources, so the server closes even when an assertion fails.
 */
package com.nordezo.jdownloaderrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordezo.jdownloaderrc_api.DownloadPackage;
import com.nordezo.jdownloaderrc_api.JDownloader_API_NIGHTLY;
import com.nordezo.jdownloaderrc_api.JDownloader_API_STABLE;
import com.nordezo.jdownloaderrc_api.Jdownloader_API;
import com.nordezo.jdownloaderrc_api.Package;
import com.nordezo.jdownloaderrc_api.PackageAdapter;
import com.nordezo.jdownloaderrc_api.SaxPackageHandler;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The remote-control API's own calls against the stand-in, and the rules the client rests on. */
@RunWith(AppTestRunner.class)
public class ApiTest {

    @Test
    public void stableCallsAnswerFromTheStandIn() throws Exception {
        // The second argument is the version the server reports, which getRCVersion reads back
        // below.
        try (StandIn rc = StandIn.start("RemoteControlServer", "9568")) {
            Jdownloader_API api = new JDownloader_API_STABLE("127.0.0.1", rc.port);
            assertEquals("9568", api.getRCVersion());
            assertTrue(api.getVersion().endsWith("rcversion 9568"));
            // Only the shape of four dot-separated numbers is checked, not a value.
            assertTrue(api.getRandomIp().matches("\\d+(\\.\\d+){3}"));
            // A new server is idle; after the links are added below it reports RUNNING.
            assertEquals("NOT_RUNNING", api.getDownloadStatus());
            assertEquals("Speed limit set to 1 kB/s", api.setDownloadSpeedLimit("1"));
            // getSpeedLimit returns the bare number that was set, without the unit shown in the
            // setter's reply.
            assertEquals("1", api.getSpeedLimit());

            assertEquals("Link(s) added. (http://mega.nz/file/x/a.zip)", api.addLinks("http://mega.nz/file/x/a.zip"));
            // Links that come already encoded are found by the second request, which sends them as given.
            assertEquals("Link(s) added. (http://mega.nz/file/y/b.zip)", api.addLinks("http%3A%2F%2Fmega.nz%2Ffile%2Fy%2Fb.zip"));
            // Text with no link still gets a reply, with empty parentheses, and adds nothing: the
            // all-count afterwards is 2, one for each real link.
            assertEquals("Link(s) added. ()", api.addLinks("nolink"));
            assertEquals("RUNNING", api.getDownloadStatus());
            assertEquals("2", api.getDownloadAllCount());
            // With max downloads at 1 only one of the two packages is current, so the current
            // count is "1" and the current list has one package while the all list has two.
            assertEquals("Max downloads set to 1", api.setDownloadMax("1"));
            assertEquals("1", api.getDownloadCurrentCount());
            Package all = api.getDownloadAllList();
            assertEquals(2, all.getPackages().size());
            DownloadPackage a = all.getFile(0);
            assertEquals("a", a.getPackageName());
            assertEquals("mega.nz", a.getFile(0).getFilehoster());
            assertEquals("a.zip", a.getFile(0).getFilename());
            // The in-progress count is a string; "1" marks package a as the one downloading.
            assertEquals("1", a.getPackageLinksinprogress());
            assertEquals(1, api.getDownloadCurrentList().getPackages().size());

            // pauseDownload and toggleDownload alternate on each call (pause then resume, stop
            // then start), while stopDownload and startDownload each go one way only.
            assertEquals("Downloads paused", api.pauseDownload());
            assertEquals("PAUSE", api.getDownloadStatus());
            assertEquals("0", api.getSpeed());
            assertEquals("Downloads resumed", api.pauseDownload());
            assertEquals("Downloads stopped", api.toggleDownload());
            assertEquals("Downloads started", api.toggleDownload());
            assertEquals("Downloads stopped", api.stopDownload());
            assertEquals("Downloads started", api.startDownload());

            // An empty limit and a null max are both sent as 0. waitFinished is given "2" for the
            // two links; after it no download is current and the finished list holds both links,
            // separated by a space.
            assertEquals("Speed limit set to 0 kB/s", api.setDownloadSpeedLimit(""));
            assertEquals("Max downloads set to 0", api.setDownloadMax(null));
            StandIn.waitFinished(api, "2");
            assertEquals("0", api.getDownloadCurrentCount());
            assertEquals("http://mega.nz/file/x/a.zip http://mega.nz/file/y/b.zip", api.getDownloadFinishedList());
            // Percent values use a comma decimal separator, here "100,00" for the second package.
            assertEquals("100,00", api.getDownloadAllList().getFile(1).getPackagePercent());

            // The update reply echoes the forced flag, for both true and false.
            assertEquals("No update available (forced: true)", api.update(true));
            assertEquals("No update available (forced: false)", api.update(false));
            // The address is read before reconnecting so that it can be compared after the
            // reconnect.
            String ip = api.getIp();
            assertEquals("Reconnect started", api.reconnect());
            assertEquals("true", api.getIsReconnect());
            assertNotEquals(ip, api.getIp());
            assertEquals("Premium disabled", api.setPremiumEnable(false));
            // getConfig starts with premium, speedlimit and maxdownloads in that order, showing
            // the values the setters above sent.
            assertTrue(api.getConfig().startsWith("premium=false speedlimit=0 maxdownloads=0"));
            assertEquals("Restarting", api.restart());
            // On the stable API removePackage returns a fixed message and removes nothing: the
            // all-count checked below is still "2".
            assertEquals("Functionality only avaible on nightly build of JDownloader", api.removePackage("a"));
            // sendCurrentCaptcha returns nothing to check; with no captcha pending, the URL is
            // null.
            api.sendCurrentCaptcha("abc");
            assertNull(api.getCurrentCaptchaUrl());
            assertEquals("2", api.getDownloadAllCount());
            // Shutdown comes last because the server stops after it.
            assertEquals("Shutting down", api.shutdown());
        }
    }

    @Test
    public void nightlyCallsUseTheirOwnPaths() throws Exception {
        try (StandIn rc = StandIn.start("RemoteControlServer", "-1")) {
            Jdownloader_API api = new JDownloader_API_NIGHTLY("127.0.0.1", rc.port);
            // The nightly config ends with both adding flags on.
            assertTrue(api.getConfig().endsWith("startafteradding=true autoadding=true"));
            // Both links share the name stem "one". The checks show one current package holding
            // two file entries, with a current count of "2".
            api.addLinks("http://rapidgator.net/file/a1/one.iso http://uploaded.net/file/b2/one.rar");
            assertEquals("2", api.getDownloadCurrentCount());
            assertEquals(2, api.getDownloadCurrentList().getFile(0).getPackagesInfo().size());
            assertEquals("Premium disabled", api.setPremiumEnable(false));
            StandIn.waitFinished(api, "2");
            assertEquals("one", api.getDownloadAllList().getFile(0).getPackageName());
            // An unknown name is reported and nothing changes; removing "one" then empties the all
            // list.
            assertEquals("No package named two", api.removePackage("two"));
            assertEquals("Package removed: one", api.removePackage("one"));
            assertEquals(0, api.getDownloadAllList().getPackages().size());
        }
    }

    @Test
    public void aHandlerParsedTwiceKeepsOnlyTheSecondList() throws Exception {
        // The same handler parses twice. The second list replaces the first instead of being added
        // to it, so only "new" remains.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        XMLReader xr = spf.newSAXParser().getXMLReader();
        SaxPackageHandler handler = new SaxPackageHandler();
        xr.setContentHandler(handler);
        xr.parse(new InputSource(new StringReader("<list><package package_name=\"old\"/></list>")));
        xr.parse(new InputSource(new StringReader("<list><package package_name=\"new\"/></list>")));
        assertEquals(1, handler.getPackage().getPackages().size());
        assertEquals("new", handler.getPackage().getFile(0).getPackageName());
    }

    @Test
    public void theReadTimeoutEndsASilentRequest() throws Exception {
        // Port 0 takes any free loopback port; connections are accepted into the backlog, but
        // nothing ever reads them or replies.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Jdownloader_API api = new JDownloader_API_STABLE("127.0.0.1", silent.getLocalPort());
            // The old timeout is saved here and restored in finally, so the 300 ms value does not
            // outlast this test.
            int readTimeout = api.getReadTimeout();
            api.setReadTimeout(300);
            long start = System.currentTimeMillis();
            try {
                api.getSpeed();
                fail("no timeout");
            } catch (SocketTimeoutException e) {
                // With a 300 ms read timeout the call must fail well under 5 s; a hang here would
                // mean the timeout is not applied to reads.
                assertTrue(System.currentTimeMillis() - start < 5000);
            } finally {
                api.setReadTimeout(readTimeout);
            }
        }
    }

    @Test
    public void packageRowsRoundThePercentAndMarkActivePackages() {
        // waiting has 0 of 3 links in progress at "42,6" percent; active has 1 link in progress at
        // "7,4".
        DownloadPackage waiting = new DownloadPackage();
        waiting.setPackageName("w");
        waiting.setPackageLinksinprogress("0");
        waiting.setPackageLinkstotal("3");
        waiting.setPackagePercent("42,6");
        DownloadPackage active = new DownloadPackage();
        active.setPackageName("a");
        active.setPackageLinksinprogress("1");
        active.setPackagePercent("7,4");
        PackageAdapter adapter = new PackageAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(waiting, active)));
        adapter.setFontSize("Little");
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        android.view.View row = adapter.getView(0, null, parent);
        TextView name = (TextView) row.findViewById(R.id.packages);
        // The name line shows [in progress/total] and then the name, so 0 and 3 give "[0/3] w".
        assertEquals("[0/3] w", name.getText().toString());
        assertTrue(name.getTypeface() == null || !name.getTypeface().isBold());
        // The comma-decimal percent is parsed and rounded: 42,6 becomes 43 on both the progress
        // bar and the end of the info line.
        assertEquals(43, ((ProgressBar) row.findViewById(R.id.progressbar_Horizontal)).getProgress());
        assertTrue(((TextView) row.findViewById(R.id.info)).getText().toString().endsWith("| 43%"));
        // Pixel sizes divided by scaledDensity give sp; "Little" sets 12 for the name and 8 for
        // the info line.
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().scaledDensity;
        assertEquals(12f, name.getTextSize() / density, 0.01f);
        assertEquals(8f, ((TextView) row.findViewById(R.id.info)).getTextSize() / density, 0.01f);

        TextView activeName = (TextView) adapter.getView(1, null, parent).findViewById(R.id.packages);
        // A package with a link in progress is drawn bold; the waiting row above had either no
        // typeface or a non-bold one.
        assertEquals(Typeface.BOLD, activeName.getTypeface().getStyle() & Typeface.BOLD);
    }
}
