package com.gallefen.safare.net;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * What the cache file services (loader, saver, updater) share: their CANCEL action and, for those
 * started with ContextCompat.startForegroundService, the foreground notification while they work.
 */
abstract class CacheFileService extends IntentService {
    private final String cancelAction;
    private final boolean foreground;

    // Set by a CANCEL in onStartCommand; every request queued before that CANCEL reports CANCELLED,
    // and the flag is cleared when the CANCEL itself comes up in the queue.
    volatile boolean cancelled;

    /**
     * cancelAction must not be null, since equals is called on it for every request.
     */
    CacheFileService(String name, String cancelAction, boolean foreground) {
        super(name);
        this.cancelAction = cancelAction;
        this.foreground = foreground;
    }

    /** Handles a request other than CANCEL. */
    protected abstract void handle(Intent intent);

    /** The notification while in the foreground; the "audio_cache" channel is AudioCacheService's. */
    private Notification buildForegroundNotification() {
        return new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires startForeground soon, even while an earlier request
        // still holds the queue.
        if (foreground) {
            startForeground(R.id.audio_cache_file_notification, buildForegroundNotification());
        }
        // Handled here rather than in onHandleIntent, which runs the queued requests one at a time.
        if (intent != null && cancelAction.equals(intent.getAction())) {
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
            if (cancelAction.equals(intent.getAction())) {
                // A CANCEL reaches here only after every request queued before it, so requests
                // queued after it run normally again.
                cancelled = false;
                return;
            }
            if (foreground) {
                // Needed for each request, because the finally block of the previous request left
                // the foreground.
                startForeground(R.id.audio_cache_file_notification, buildForegroundNotification());
            }
            handle(intent);
        } finally {
            if (foreground) {
                // Runs on every path, including an early return or an exception from handle, and
                // removes the notification.
                stopForeground(true);
            }
        }
    }
}
