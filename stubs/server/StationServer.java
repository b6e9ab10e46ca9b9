// Stand-in for the radio station's server (a SHOUTcast-style server), used by the start class and tests.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves one audio file as a download (/remote.wav) and as an endless live stream (/stream),
 * and reports its listener counts on a SHOUTcast v1 status page (/7.html).
 *
 * Run: java stubs/server/StationServer.java --port 18765 --file stubs/server/remote.wav
 *      [--title "Stand-in Song"] [--bitrate 128] [--max 32] [--rate 0]
 */
public class StationServer {

    private final Path file;
    private final String title;
    private final int bitrate;
    private final int maxListeners;
    private final int rate;

    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> unique = ConcurrentHashMap.newKeySet();

    StationServer(Path file, String title, int bitrate, int maxListeners, int rate) {
        this.file = file;
        this.title = title;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        this.rate = rate;
    }

    public static void main(String[] args) throws IOException {
        int port = 18765, bitrate = 128, max = 32, rate = 0;
        String file = null, title = "Stand-in Song";
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            if (value == null) usage("missing value for " + args[i]);
            switch (args[i++]) {
                case "--port" -> port = Integer.parseInt(value);
                case "--file" -> file = value;
                case "--title" -> title = value;
                case "--bitrate" -> bitrate = Integer.parseInt(value);
                case "--max" -> max = Integer.parseInt(value);
                case "--rate" -> rate = Integer.parseInt(value);
                default -> usage("unknown option " + args[i - 1]);
            }
        }
        if (file == null) usage("--file is required");
        if (!Files.isRegularFile(Path.of(file))) usage("no such file: " + file);

        StationServer station = new StationServer(Path.of(file), title, bitrate, max, rate);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", station::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-client");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.out.println("StationServer listening on 127.0.0.1:" + port);
        System.out.flush();
    }

    private static void usage(String problem) {
        System.err.println("StationServer: " + problem);
        System.err.println("usage: java StationServer.java --file FILE [--port N] [--title T]"
                + " [--bitrate KBPS] [--max N] [--rate BYTES_PER_SEC]");
        System.exit(2);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                sendText(ex, 405, "text/plain", "method not allowed\n");
                return;
            }
            switch (path) {
                case "/remote.wav" -> download(ex);
                case "/stream" -> stream(ex);
                case "/7.html" -> sendText(ex, 200, "text/html", status());
                case "/page.html" -> sendText(ex, 200, "text/html",
                        "<html><head><title>Station</title></head><body><p>Not audio.</p></body></html>");
                default -> sendText(ex, 404, "text/plain", "not found\n");
            }
        } catch (IOException e) {
            // client went away; nothing to do
        }
    }

    /** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    private String status() {
        // The second field, streamstatus, is always 1 in this stub, whatever the stream is doing;
        // a SHOUTcast v1 server reports 0 there while no source is feeding the stream.
        return "<html><body>" + current.get() + ",1," + peak.get() + "," + maxListeners + ","
                + unique.size() + "," + bitrate + "," + title + "</body></html>";
    }

    private static void sendText(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** The whole file with its length, optionally throttled to {@code rate} bytes per second. */
    private void download(HttpExchange ex) throws IOException {
        byte[] data = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        if (rate <= 0) {
            out.write(data);
            return;
        }
        int chunk = Math.max(1, Math.min(4096, rate / 20));
        long start = System.nanoTime();
        for (int sent = 0; sent < data.length; ) {
            int n = Math.min(chunk, data.length - sent);
            out.write(data, sent, n);
            out.flush();
            sent += n;
            pace(start, sent, rate);
        }
    }

    /** The file's bytes over and over at roughly bitrate pace, until the client disconnects. */
    private void stream(HttpExchange ex) throws IOException {
        byte[] data = Files.readAllBytes(file);
        String agent = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent"));
        unique.add(ex.getRemoteAddress().getAddress().getHostAddress() + "|" + agent);
        // maxListeners is only reported on the status page: this stub never turns a listener away
        // once current passes it, whereas a full SHOUTcast server refuses new listeners.
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("icy-name", "Stand-in Station");
            ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // This stub answers with a plain chunked HTTP 200 and ignores any Icy-MetaData request
            // header, so it sends no icy-metaint header and no in-stream title metadata. A
            // SHOUTcast v1 server instead replies with an ICY status line and can interleave
            // metadata into the stream.
            ex.sendResponseHeaders(200, 0); // 0 = no length, chunked
            OutputStream out = ex.getResponseBody();
            if (data.length == 0) data = new byte[1024];
            int bytesPerSecond = Math.max(1, bitrate * 1000 / 8);
            int chunk = Math.max(1, Math.min(data.length, bytesPerSecond / 10));
            long start = System.nanoTime();
            long sent = 0;
            int pos = 0;
            while (true) { // ends with an IOException once the client has closed
                int n = Math.min(chunk, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos = (pos + n) % data.length;
                sent += n;
                pace(start, sent, bytesPerSecond);
            }
        } finally {
            current.decrementAndGet();
        }
    }

    /** Sleeps until {@code sent} bytes are due at {@code perSecond} bytes per second since {@code start}. */
    private static void pace(long start, long sent, int perSecond) throws IOException {
        long dueNanos = start + sent * 1_000_000_000L / perSecond;
        long waitMillis = (dueNanos - System.nanoTime()) / 1_000_000;
        if (waitMillis <= 0) return;
        try {
            Thread.sleep(waitMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }
}
