/*
 * Stand-in for the RSS feed sites and the search site that the app reads, which can't be had here.
 * It builds RSS 2.0 feeds from stubs/feeds.tsv (run from the project's root):
 *   /feed/NAME.rss   the items of feed NAME
 *   /rss.rss?q=...   the items whose title or description hold every word of the query
 *   /item/N          item N's page, whose quoted links point at its file-hosting links
 * It also answers requests in proxy form (an absolute URL), so that the JVM's http.proxyHost and
 * http.proxyPort settings can point the app's search URL at it.
 *
 * Run: java stubs/FeedServer.java [port]   (port 10026 by default; loopback only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FeedServer {
    final List<String[]> items = new ArrayList<>();
    final String base;

    FeedServer(int port) throws Exception {
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
        for (String line : Files.readAllLines(Paths.get("stubs/feeds.tsv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) items.add(line.split("\t"));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10026;
        FeedServer feeds = new FeedServer(port);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", feeds::handle);
        server.start();
        System.out.println("feed stand-in on " + feeds.base + ", " + feeds.items.size() + " items");
    }

    void handle(HttpExchange ex) throws java.io.IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        String body = null, type = "application/rss+xml";
        if (path.startsWith("/feed/") && path.endsWith(".rss")) {
            String feed = path.substring(6, path.length() - 4);
            body = rss(feed, i -> items.get(i)[0].equals(feed));
        } else if (path.equals("/rss.rss")) {
            String query = uri.getRawQuery() == null ? "" : uri.getRawQuery().replaceFirst("^q=", "");
            String[] words = URLDecoder.decode(query, "UTF-8").toLowerCase(Locale.ROOT).trim().split("\\s+");
            body = rss("search: " + String.join(" ", words), i -> {
                String text = (items.get(i)[1] + " " + items.get(i)[2]).toLowerCase(Locale.ROOT);
                for (String w : words) if (!text.contains(w)) return false;
                return true;
            });
        } else if (path.matches("/item/\\d+") && Integer.parseInt(path.substring(6)) < items.size()) {
            String[] item = items.get(Integer.parseInt(path.substring(6)));
            StringBuilder sb = new StringBuilder("<html><body>\n<h1>" + item[1] + "</h1>\n<p>" + item[2] + "</p>\n");
            for (String link : item[3].split(" ")) sb.append("<a href=\"").append(link).append("\">").append(link).append("</a><br>\n");
            sb.append("<a href=\"").append(base).append("/feed/").append(item[0]).append(".rss\">").append(item[0]).append(" feed</a>\n");
            body = sb.append("</body></html>").toString();
            type = "text/html";
        }
        byte[] bytes = (body == null ? "Not found: " + path : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    String rss(String title, java.util.function.IntPredicate chosen) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n<title>")
                .append(xml(title)).append("</title>\n<link>").append(base).append("</link>\n");
        for (int i = 0; i < items.size(); i++) {
            if (!chosen.test(i)) continue;
            sb.append("<item>\n<title>").append(xml(items.get(i)[1])).append("</title>\n<link>").append(base).append("/item/").append(i)
                    .append("</link>\n<description>").append(xml(items.get(i)[2])).append("</description>\n</item>\n");
        }
        return sb.append("</channel></rss>").toString();
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
