/*
 * Reads a live stream's status off the calling thread. run turns the stream uri into the address
 * of its status page and fetches that page with ten-second timeouts. It then hands the body to
 * parse, which maps the seven comma-separated fields onto a TrackMetadata. A network failure, a
 * non-200 answer or a badly formed body all give the callback null.
 */
package com.gallefen.safare.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a SHOUTcast live stream's status page, &lt;scheme://host:port&gt;/7.html, whose body is
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * The result is null when the server can't be reached or answers anything else.
 */
public class MetadataFetchTask extends BackgroundTask<String, TrackMetadata> {
    public MetadataFetchTask(Callback<TrackMetadata> callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata run(String streamUri) {
        try {
            URL stream = new URL(streamUri);
            // Keeps the stream's scheme, host and port but replaces the path and query. A port of
            // -1, which means the uri names none, gives the scheme's default port.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection)statusPage.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast answers 7.html only to a browser-like agent
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                return parse(readAll(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    static TrackMetadata parse(String page) {
        // Strips the HTML tags wrapped around the fields; for example, "<body>3,1,10,100,5,128,A,
        // B</body>" becomes "3,1,10,100,5,128,A, B".
        String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps any commas in the song title, so the example splits into six
        // numbers and the title "A, B".
        String[] fields = body.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            // Passes streamstatus, currentlisteners, uniquelisteners, peaklisteners, maxlisteners
            // and bitrate in that order, then the title.
            return new TrackMetadata(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Stops once 65536 bytes are held. The size is checked before each write, so a long
            // body is cut at most one buffer past that size.
            while ((count = input.read(buffer)) != -1 && out.size() < 65536) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
