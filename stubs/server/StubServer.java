/*
 * An HttpServer on the loopback address sends every path to handle, which picks the feed, status,
 * stream or a media file and passes the bytes to send; stop ends it at once.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the podcast host and the radio server that the app's arrays name, which cannot be
 * reached here. It serves, on this machine only:
 * <ul>
 * <li>/feed.xml: an RSS 2.0 feed with itunes tags whose episodes point at /media/;</li>
 * <li>/media/NAME: the files of stubs/media (audio/mpeg);</li>
 * <li>/slow/NAME: the same files, a few bytes at a time, so that a download can be cancelled (the
 * third episode);</li>
 * <li>/stream: a live stream (stream.mp3), and /7.html: its SHOUTcast v1 status line.</li>
 * </ul>
 * Start it with {@code java stubs/server/StubServer.java [port]} (port 8765 by default).
 */
public class StubServer {
    public static final int DEFAULT_PORT = 8765;
    /** current listeners, status, peak, max, unique, bitrate, song title */
    public static final String STATUS = "3,1,12,100,2,128,Morning Nasheeds";
    public static final String[][] EPISODES = {
        {"Episode One: Counting Songs", "Songs that teach the numbers.", "Mon, 07 Dec 2026 08:00:00 +0000", "episode1.mp3", "0:03"},
        {"Episode Two: Letter Songs", "Songs that teach the letters.", "Mon, 14 Dec 2026 08:00:00 +0000", "episode2.mp3", "0:03"},
        {"Episode Three: Slow Line", "The same songs over a slow line.", "Tue, 15 Dec 2026 08:00:00 +0000", "episode2.mp3", "0:03", "slow"},
    };

    private final HttpServer server;
    private final Path media;

    StubServer(int port, Path media) throws IOException {
        this.media = media;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static StubServer start(int port, Path media) throws IOException {
        StubServer stub = new StubServer(port, media);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path media = Paths.get(args.length > 1 ? args[1] : "stubs/media");
        start(port, media);
        System.out.println("stub server on http://localhost:" + port + "/ serving " + media.toAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            if (path.equals("/feed.xml")) {
                send(exchange, "application/rss+xml", feed(base).getBytes(StandardCharsets.UTF_8), false);
            } else if (path.equals("/7.html")) {
                // This status line never changes, whereas a SHOUTcast server reports live figures
                // here.
                send(exchange, "text/html", ("<html><body>" + STATUS + "</body></html>").getBytes(StandardCharsets.UTF_8), false);
            } else if (path.equals("/stream")) {
                // stream.mp3 is sent once with a fixed length and then closed, unlike a live
                // stream.
                send(exchange, "audio/mpeg", Files.readAllBytes(media.resolve("stream.mp3")), false);
            } else if ((path.startsWith("/media/") || path.startsWith("/slow/")) && !path.contains("..")
                    && Files.isRegularFile(media.resolve(path.substring(path.indexOf('/', 1) + 1)))) {
                byte[] body = Files.readAllBytes(media.resolve(path.substring(path.indexOf('/', 1) + 1)));
                send(exchange, "audio/mpeg", body, path.startsWith("/slow/"));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), false);
            }
        } finally {
            exchange.close();
        }
    }

    static String feed(String base) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
                + "<title>Kids Nasheed Podcast</title>\n<link>" + base + "/</link>\n"
                + "<description>Nasheeds and stories for children.</description>\n"
                + "<itunes:author>Nasheed Studio</itunes:author>\n<itunes:image href=\"" + base + "/cover.png\"/>\n");
        for (String[] e : EPISODES) {
            xml.append("<item>\n<title>").append(e[0]).append("</title>\n<description>").append(e[1])
                    .append("</description>\n<pubDate>").append(e[2]).append("</pubDate>\n<enclosure url=\"")
                    .append(base).append(e.length > 5 ? "/slow/" : "/media/").append(e[3]).append("\" type=\"audio/mpeg\"/>\n<itunes:duration>")
                    .append(e[4]).append("</itunes:duration>\n<itunes:author>Nasheed Studio</itunes:author>\n</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private static void send(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
        send(exchange, 200, type, body, slow);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // A slow reply writes 256 bytes every 200 ms, so 2560 bytes take about two seconds.
            for (int i = 0; i < body.length; i += slow ? 256 : body.length) {
                out.write(body, i, Math.min(slow ? 256 : body.length, body.length - i));
                out.flush();
                if (slow) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        }
    }
}
