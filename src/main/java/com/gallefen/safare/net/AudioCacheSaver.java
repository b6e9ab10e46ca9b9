package com.gallefen.safare.net;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under a file name to that file in
 * the app's files, then broadcasts SAVED (ERROR or CANCELLED otherwise) with FILENAME. Started with
 * ContextCompat.startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    static final String ACTION_CANCEL =
            "com.gallefen.safare.net.AudioCacheSaver.action.CANCEL";
    static final String BROADCAST_SAVED =
            "com.gallefen.safare.net.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED =
            "com.gallefen.safare.net.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR =
            "com.gallefen.safare.net.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME =
            "com.gallefen.safare.net.extra.FILENAME";

    // Set by a CANCEL in onStartCommand; every save queued before that CANCEL reports CANCELLED,
    // and the flag is cleared when the CANCEL itself comes up in the queue.
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache file services while they run in the foreground; the
     * "audio_cache" channel is created by AudioCacheService.
     */
    static Notification buildForegroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires startForeground soon, even while an earlier save still
        // holds the queue.
        startForeground(R.id.audio_download_notification, buildForegroundNotification(this));
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent == null) {
                return;
            }
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = false;
                return;
            }

            startForeground(R.id.audio_download_notification, buildForegroundNotification(this));
            save(intent.getStringExtra(EXTRA_FILENAME));
        } finally {
            stopForeground(true);
        }
    }

    private void save(String filename) {
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }

        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }

        try {
            cacheMap.writeTo(getFileStreamPath(filename));
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: getFileStreamPath refuses a name with a path separator.
            broadcast(BROADCAST_ERROR, filename);
            return;
        }

        broadcast(BROADCAST_SAVED, filename);
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
