/*
 * Runs download requests one at a time on the IntentService worker thread and reports each outcome
 * as a local broadcast. onStartCommand sees every intent first, on the main thread, and marks
 * cancelled uris in a shared concurrent set. onHandleIntent then takes the queued intents in
 * order: it clears a mark when that CANCEL comes up, and otherwise calls download. download checks
 * the request, opens the HTTP connection and streams the body into a temporary file while watching
 * the cancel set, then renames the file into place. The broadcast helpers build every reply from
 * the request's own extras.
 */
package com.gallefen.safare.net;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, through TO_PATH + ".tmp" so the final file only ever
 * holds a complete download. Reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as
 * local broadcasts that echo FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
    /**
     * Sent as an intent action, with FROM_URI naming the download to stop.
     */
    static final String ACTION_CANCEL =
            "com.gallefen.safare.net.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING =
            "com.gallefen.safare.net.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS =
            "com.gallefen.safare.net.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED =
            "com.gallefen.safare.net.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED =
            "com.gallefen.safare.net.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR =
            "com.gallefen.safare.net.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI =
            "com.gallefen.safare.net.extra.FROM_URI";
    static final String EXTRA_TO_PATH =
            "com.gallefen.safare.net.extra.TO_PATH";
    /**
     * Optional value for the Accept request header; if it is null or empty, no header is sent.
     */
    static final String EXTRA_ACCEPT_HEADER =
            "com.gallefen.safare.net.extra.ACCEPT_HEADER";
    /**
     * When this is false or absent, an existing TO_PATH file counts as already downloaded and
     * nothing is fetched.
     */
    static final String EXTRA_OVERWRITE =
            "com.gallefen.safare.net.extra.OVERWRITE";
    /**
     * A list of media types to refuse. Each is compared case-insensitively with the response's
     * type after parameters such as charset are stripped.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.gallefen.safare.net.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * The autoplay flag and PendingIntent are read only when DOWNLOADED is sent, and that
     * broadcast passes them on unchanged.
     */
    static final String EXTRA_AUTOPLAY =
            "com.gallefen.safare.net.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT =
            "com.gallefen.safare.net.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.gallefen.safare.net.extra.AUDIO_CACHE_FILENAME";
    /**
     * The number of bytes written so far. It is sent about every PROGRESS_STEP bytes and once more
     * at the end.
     */
    static final String EXTRA_PROGRESS_BYTES =
            "com.gallefen.safare.net.extra.PROGRESS_BYTES";
    // 0 when the server does not say how long the file is.
    static final String EXTRA_TOTAL_BYTES =
            "com.gallefen.safare.net.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE =
            "com.gallefen.safare.net.extra.ERROR_MESSAGE";

    private static final int BUFFER_SIZE = 8192;
    /**
     * With full 8192-byte reads, a progress broadcast goes out every eight reads, once 65536 bytes
     * have been written since the last one.
     */
    private static final long PROGRESS_STEP = 64 * 1024;
    /**
     * A timeout raises SocketTimeoutException, which is an IOException, so it ends in an ERROR
     * broadcast.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    // Uris with a CANCEL outstanding. Every download of such a uri queued before the CANCEL, and
    // the one running, stops; the uri is forgotten when the CANCEL itself comes up in the queue,
    // so later requests for it download normally.
    private final Set<String> cancelledUris =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * The name is given to the IntentService worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, before the queue, so the running download sees it at its next read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelledUris.add(uri);
            }
        }
        // The CANCEL is still queued, so onHandleIntent later removes its mark. Requests for the
        // uri queued after the CANCEL are not affected.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries nothing to download and gets no broadcast.
        if (intent == null) {
            return;
        }
        // Reaching a CANCEL in the queue means every earlier request for that uri has been
        // handled, so its mark is dropped.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelledUris.remove(uri);
            }
            return;
        }

        download(intent);
    }

    /**
     * Each return path sends one final broadcast: ERROR, CANCELLED or DOWNLOADED. Only the full
     * path falls through to DOWNLOADED, after the finally block has disconnected.
     */
    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);

        // Without both extras there is either nothing to fetch or nowhere to put it. The ERROR
        // broadcast still echoes whatever extras were present.
        if (fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
            broadcastError(request, "No download source or destination");
            return;
        }
        // A CANCEL that arrived while this request waited in the queue stops it before any network
        // work.
        if (cancelledUris.contains(fromUri)) {
            send(newBroadcast(BROADCAST_CANCELLED, request));
            return;
        }

        File target = new File(toPath);
        // An existing file is reported as DOWNLOADED with no DOWNLOADING or PROGRESS broadcast
        // before it.
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            broadcastDownloaded(request);
            return;
        }

        // Writing to the side file keeps partial data away from toPath; for example, /x/a.mp3 is
        // first written as /x/a.mp3.tmp.
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            // A malformed uri throws MalformedURLException, which is an IOException, and so ends
            // in ERROR.
            URLConnection urlConnection = new URL(fromUri).openConnection();
            // Uris such as file: open other connection types; only http and https go on.
            if (!(urlConnection instanceof HttpURLConnection)) {
                broadcastError(request, "Not an HTTP URL: " + fromUri);
                return;
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request. Only codes 200 to 299 are accepted, so a 404 ends
            // in ERROR with the message "HTTP 404".
            int code = connection.getResponseCode();
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                broadcastError(request, "HTTP " + code);
                return;
            }

            // An empty media type, which comes from a missing Content-Type header, is never
            // refused.
            String mediaType = mediaTypeOf(connection.getContentType());
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (mediaType.length() > 0 && unacceptable != null) {
                for (String type : unacceptable) {
                    if (mediaType.equalsIgnoreCase(type)) {
                        broadcastError(request, "Unacceptable content type: " + mediaType);
                        return;
                    }
                }
            }

            // DOWNLOADING goes out only after the response has been accepted, so receivers see it
            // only for real transfers.
            send(newBroadcast(BROADCAST_DOWNLOADING, request));

            // getContentLength gives -1 when the length is unknown, and that becomes 0 here.
            long total = Math.max(connection.getContentLength(), 0);
            // Creates any missing folders for the temp file, since FileOutputStream throws when
            // its folder does not exist.
            File parent = temp.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }

            boolean cancelled = false;
            long bytes = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                while (true) {
                    // The cancel set is checked before every read, so a CANCEL takes effect after
                    // at most one more read.
                    if (cancelledUris.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    int count = in.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Example with full reads: bytes reaches 65536 on the eighth read. That count
                    // is reported and becomes the new baseline.
                    if (bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        broadcastProgress(request, bytes, total);
                    }
                }
            }

            // The try-with-resources block has already closed both streams at this point, so the
            // temp file can be deleted.
            if (cancelled) {
                temp.delete();
                send(newBroadcast(BROADCAST_CANCELLED, request));
                return;
            }
            // Sends the last count unless the final read landed exactly on a report. With full
            // reads, a 100000-byte file is reported at 65536 and then at 100000.
            if (bytes != reported) {
                broadcastProgress(request, bytes, total);
            }

            // rename replaces an existing file; the delete is only a second attempt.
            if (!temp.renameTo(target) && !(target.delete() && temp.renameTo(target))) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
        } catch (IOException e) {
            // Any IO failure, including a failed rename, deletes the partial temp file. It then
            // reports the exception's message, or the exception's toString when the message is
            // empty.
            temp.delete();
            String message = e.getMessage();
            broadcastError(request, message != null && message.length() > 0 ? message : e.toString());
            return;
        } finally {
            // Runs on every path, including the early returns inside the try block.
            if (connection != null) {
                connection.disconnect();
            }
        }

        broadcastDownloaded(request);
    }

    // "text/html; charset=utf-8" gives "text/html"; null gives "".
    private static String mediaTypeOf(String contentType) {
        if (contentType == null) {
            return "";
        }
        // Only the text before the first ';' is the media type. It is then trimmed and lower-cased
        // with a fixed locale, so the result does not depend on the device's language.
        int end = contentType.indexOf(';');
        String mediaType = end >= 0 ? contentType.substring(0, end) : contentType;
        return mediaType.trim().toLowerCase(Locale.US);
    }

    /**
     * Every broadcast echoes the request's uri, path and cache file name, so receivers can tell
     * which download it concerns. Missing extras are put as null.
     */
    private Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent intent = newBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        send(intent);
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = newBroadcast(BROADCAST_DOWNLOADED, request);
        // Echoes the autoplay flag, which defaults to false, and forwards the PendingIntent only
        // when the request had one.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        send(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    /**
     * Local broadcasts reach only receivers registered inside this app's process.
     */
    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
