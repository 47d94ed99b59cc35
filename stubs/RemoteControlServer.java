/*
 * Stand-in for the download manager's remote-control HTTP interface, which can't be had here. It
 * keeps real state: the download status, the packages made from added links and their files, whose
 * progress advances over time while downloads run on a simulated line of LINE_KBPS kB/s, the
 * speed limit, the max downloads and the premium flag. Every reply is the first line of the body;
 * the lists are XML as the app's SaxPackageHandler reads them (PACKAGES on the nightly paths).
 *
 * Run from the project's root: java stubs/RemoteControlServer.java [port] [rcversion]
 * (port 10025 and rcversion 9568 by default; above 9568, or -1, the app takes the nightly API).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteControlServer {
    /**
     * No bytes are moved here: running downloads share this fixed rate, split evenly and capped by
     * the speed limit, whereas the real program reports what its connection actually delivers.
     */
    static final int LINE_KBPS = 2000;
    static final Pattern LINK = Pattern.compile("https?://[^\\s\"<>]+");

    static class DownloadFile {
        String name, hoster, link;
        double sizeKb, loadedKb, speedKb;

        boolean finished() {
            return loadedKb >= sizeKb;
        }
    }

    static class Pack {
        String name;
        List<DownloadFile> files = new ArrayList<>();
    }

    final String rcVersion;
    final List<Pack> packs = new ArrayList<>();
    String status = "NOT_RUNNING";
    boolean paused, premium = true, startAfterAdding, autoAdding;
    int speedLimit, maxDownloads = 3;
    long lastTick = System.nanoTime(), reconnectUntil;
    // The line's address as the internet sees it; a reconnect draws a new one. It is a loopback
    // address the stand-in does not listen on, so it never reaches another machine.
    String lineIp = newLineIp();
    HttpServer server;

    RemoteControlServer(String rcVersion) {
        this.rcVersion = rcVersion;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10025;
        RemoteControlServer rc = new RemoteControlServer(args.length > 1 ? args[1] : "9568");
        rc.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        rc.server.createContext("/", rc::handle);
        rc.server.start();
        System.out.println("remote-control stand-in on 127.0.0.1:" + port + ", rcversion " + rc.rcVersion);
    }

    void handle(HttpExchange ex) throws java.io.IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getRawPath();
        String body;
        Charset charset = StandardCharsets.UTF_8;
        boolean shutdown = false;
        synchronized (this) {
            tick();
            if (path.startsWith("/get/downloads/") && path.endsWith("list") && !path.endsWith("finishedlist")) {
                boolean nightly = path.contains("/current/") || path.contains("/all/");
                body = list(path.contains("current"), nightly ? "PACKAGES" : "PACKAGE");
                charset = nightly ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
                body = "<?xml version=\"1.0\" encoding=\"" + charset.name() + "\"?>\n" + body;
            } else {
                body = answer(path);
                shutdown = path.equals("/action/shutdown");
            }
        }
        byte[] bytes = ((body == null ? "Unknown request " + path : body) + "\n").getBytes(charset);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset.name());
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        if (shutdown) {
            server.stop(0);
            System.exit(0);
        }
    }

    String answer(String path) {
        String[] p = path.substring(1).split("/", 6);
        String last = p[p.length - 1];
        switch (path) {
            case "/get/speed": return String.valueOf(Math.round(totalSpeed()));
            case "/get/ip": return lineIp;
            case "/get/randomip": {
                Random r = new Random();
                return (1 + r.nextInt(223)) + "." + r.nextInt(256) + "." + r.nextInt(256) + "." + (1 + r.nextInt(254));
            }
            case "/get/config": return "premium=" + premium + " speedlimit=" + speedLimit + " maxdownloads=" + maxDownloads
                    + " startafteradding=" + startAfterAdding + " autoadding=" + autoAdding;
            case "/get/version": return "remote-control stand-in, rcversion " + rcVersion;
            case "/get/rcversion": return rcVersion;
            case "/get/speedlimit": return String.valueOf(speedLimit);
            case "/get/isreconnect": return String.valueOf(System.currentTimeMillis() < reconnectUntil);
            case "/get/downloadstatus": return paused ? "PAUSE" : status;
            case "/get/downloads/currentcount":
            case "/get/downloads/current/count": return String.valueOf(countFiles(true, false));
            case "/get/downloads/allcount": return String.valueOf(countFiles(false, false));
            case "/get/downloads/finishedcount":
            case "/get/downloads/finished/count": return String.valueOf(countFiles(false, true));
            case "/get/downloads/finishedlist": {
                StringBuilder sb = new StringBuilder();
                for (Pack pk : packs) for (DownloadFile f : pk.files) if (f.finished()) sb.append(f.link).append(' ');
                return sb.toString().trim();
            }
            case "/action/start": status = "RUNNING"; paused = false; return "Downloads started";
            case "/action/stop": status = "NOT_RUNNING"; paused = false; return "Downloads stopped";
            case "/action/toggle": return answer(status.equals("RUNNING") ? "/action/stop" : "/action/start");
            case "/action/pause": paused = !paused; return paused ? "Downloads paused" : "Downloads resumed";
            // Nothing is redialled here: isreconnect only reports true for two seconds and the
            // line address is redrawn, whereas the real program renews its internet connection.
            case "/action/reconnect":
                reconnectUntil = System.currentTimeMillis() + 2000;
                lineIp = newLineIp();
                return "Reconnect started";
            // The real program restarts itself, but this only stops the simulated downloads, and
            // the server keeps running.
            case "/action/restart": status = "NOT_RUNNING"; paused = false; return "Restarting";
            case "/action/shutdown": return "Shutting down";
            // No update is ever looked for: both forced variants always answer that none is
            // available.
            case "/action/update/force0":
            case "/action/update/force1": return "No update available (forced: " + path.endsWith("1") + ")";
        }
        if (path.startsWith("/action/add/links/") && p.length == 6) {
            return addLinks(decode(p[5], StandardCharsets.ISO_8859_1), p[4].equals("start1"));
        }
        if (path.startsWith("/action/set/premiumenabled/") || path.startsWith("/set/premium/")) {
            premium = Boolean.parseBoolean(last);
            return "Premium " + (premium ? "enabled" : "disabled");
        }
        if (path.startsWith("/action/set/download/limit/")) {
            speedLimit = Integer.parseInt(last);
            return "Speed limit set to " + speedLimit + " kB/s";
        }
        if (path.startsWith("/action/set/download/max/")) {
            maxDownloads = Integer.parseInt(last);
            return "Max downloads set to " + maxDownloads;
        }
        if (path.startsWith("/set/grabber/startafteradding/")) {
            startAfterAdding = Boolean.parseBoolean(last);
            return "startafteradding=" + startAfterAdding;
        }
        if (path.startsWith("/set/grabber/autoadding/")) {
            autoAdding = Boolean.parseBoolean(last);
            return "autoadding=" + autoAdding;
        }
        if (path.startsWith("/action/downloads/remove/")) {
            String name = decode(path.substring("/action/downloads/remove/".length()), StandardCharsets.UTF_8);
            int removed = 0;
            for (Iterator<Pack> it = packs.iterator(); it.hasNext(); ) {
                if (it.next().name.equals(name)) {
                    it.remove();
                    removed++;
                }
            }
            return removed > 0 ? "Package removed: " + name : "No package named " + name;
        }
        return null;
    }

    static String newLineIp() {
        Random r = new Random();
        return "127." + (1 + r.nextInt(254)) + "." + r.nextInt(256) + "." + (1 + r.nextInt(254));
    }

    static String decode(String s, Charset cs) {
        try {
            return URLDecoder.decode(s, cs.name());
        } catch (Exception e) {
            return s;
        }
    }

    /** Every link found becomes a file of one new package, named after its first file. */
    String addLinks(String text, boolean start) {
        Matcher m = LINK.matcher(text);
        Pack pk = new Pack();
        List<String> added = new ArrayList<>();
        while (m.find()) {
            URI u = URI.create(m.group());
            DownloadFile f = new DownloadFile();
            f.link = m.group();
            f.hoster = u.getHost();
            String[] segments = u.getPath() == null ? new String[0] : u.getPath().split("/");
            f.name = segments.length > 0 && !segments[segments.length - 1].isEmpty() ? segments[segments.length - 1] : f.hoster;
            // The hoster would tell the size; here it is drawn from the link, 1 to 4 MB.
            f.sizeKb = 1024 + Math.floorMod(f.link.hashCode(), 3073);
            pk.files.add(f);
            added.add(f.link);
        }
        if (!added.isEmpty()) {
            String first = pk.files.get(0).name;
            pk.name = first.contains(".") ? first.substring(0, first.lastIndexOf('.')) : first;
            packs.add(pk);
            if (start || startAfterAdding) {
                status = "RUNNING";
            }
        }
        return "Link(s) added. (" + String.join(" ", added) + ")";
    }

    /** Advances every downloading file by the time gone since the last request. */
    void tick() {
        long now = System.nanoTime();
        double seconds = (now - lastTick) / 1e9;
        lastTick = now;
        List<DownloadFile> active = activeFiles();
        for (Pack pk : packs) for (DownloadFile f : pk.files) f.speedKb = 0;
        if (active.isEmpty()) return;
        double line = speedLimit > 0 ? Math.min(LINE_KBPS, speedLimit) : LINE_KBPS;
        for (DownloadFile f : active) {
            f.speedKb = line / active.size();
            f.loadedKb = Math.min(f.sizeKb, f.loadedKb + f.speedKb * seconds);
        }
    }

    List<DownloadFile> activeFiles() {
        List<DownloadFile> active = new ArrayList<>();
        if (!status.equals("RUNNING") || paused) return active;
        for (Pack pk : packs) for (DownloadFile f : pk.files) {
            if (!f.finished() && (maxDownloads <= 0 || active.size() < maxDownloads)) active.add(f);
        }
        return active;
    }

    double totalSpeed() {
        double total = 0;
        for (DownloadFile f : activeFiles()) total += f.speedKb;
        return total;
    }

    int countFiles(boolean current, boolean finished) {
        List<DownloadFile> active = activeFiles();
        int n = 0;
        for (Pack pk : packs) for (DownloadFile f : pk.files) {
            if (current ? active.contains(f) : !finished || f.finished()) n++;
        }
        return n;
    }

    String list(boolean currentOnly, String packageTag) {
        List<DownloadFile> active = activeFiles();
        StringBuilder sb = new StringBuilder("<jdownloader>\n");
        for (Pack pk : packs) {
            double size = 0, loaded = 0, speed = 0;
            int inProgress = 0;
            for (DownloadFile f : pk.files) {
                size += f.sizeKb;
                loaded += f.loadedKb;
                speed += active.contains(f) ? f.speedKb : 0;
                inProgress += active.contains(f) ? 1 : 0;
            }
            if (currentOnly && inProgress == 0) continue;
            sb.append("<").append(packageTag)
                    .append(attr("package_name", pk.name))
                    .append(attr("package_percent", percent(loaded, size)))
                    .append(attr("package_size", mb(size)))
                    .append(attr("package_loaded", mb(loaded)))
                    .append(attr("package_speed", Math.round(speed) + " kB/s"))
                    .append(attr("package_ETA", eta(size - loaded, speed)))
                    .append(attr("package_linksinprogress", String.valueOf(inProgress)))
                    .append(attr("package_linkstotal", String.valueOf(pk.files.size())))
                    .append(attr("package_todo", mb(size - loaded)))
                    .append(">\n");
            for (DownloadFile f : pk.files) {
                String state = f.finished() ? "Finished" : active.contains(f) ? "Downloading" : "Waiting";
                sb.append("<FILE").append(attr("file_name", f.name)).append(attr("file_hoster", f.hoster))
                        .append(attr("file_package", pk.name)).append(attr("file_percent", percent(f.loadedKb, f.sizeKb)))
                        .append(attr("file_speed", Math.round(active.contains(f) ? f.speedKb : 0) + " kB/s"))
                        .append(attr("file_status", state)).append("/>\n");
            }
            sb.append("</").append(packageTag).append(">\n");
        }
        return sb.append("</jdownloader>").toString();
    }

    static String percent(double part, double whole) {
        return String.format(Locale.GERMANY, "%.2f", whole <= 0 ? 0 : 100 * part / whole);
    }

    static String mb(double kb) {
        return String.format(Locale.GERMANY, "%.2f MB", kb / 1024);
    }

    static String eta(double kbLeft, double speed) {
        long s = speed > 0 ? Math.round(kbLeft / speed) : 0;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    static String attr(String name, String value) {
        return " " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"";
    }
}
