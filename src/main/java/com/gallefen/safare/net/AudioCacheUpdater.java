/*
 * Only SET_DOWNLOADED is handled; any other action apart from CANCEL is dropped without a
 * broadcast. The map registered with AudioCacheService is used when present, so it is updated in
 * place; otherwise the file is read, or a new map of the default size is made when no file exists.
 * Each of the three setters creates the entry when it is absent, which can evict the least
 * recently used entry and delete that entry's cached file.
 */
package com.gallefen.safare.net;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the key gets the
 * downloaded file's name, cached=true and status DOWNLOADED, and the file is written back. Then
 * SAVED hands back KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT (ERROR or CANCELLED with KEY
 * otherwise). Started with ContextCompat.startForegroundService.
 */
public class AudioCacheUpdater extends CacheFileService {
    static final String ACTION_SET_DOWNLOADED =
            "com.gallefen.safare.net.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String ACTION_CANCEL =
            "com.gallefen.safare.net.AudioCacheUpdater.action.CANCEL";
    static final String BROADCAST_SAVED =
            "com.gallefen.safare.net.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED =
            "com.gallefen.safare.net.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR =
            "com.gallefen.safare.net.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.gallefen.safare.net.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY =
            "com.gallefen.safare.net.extra.KEY";
    static final String EXTRA_PATH =
            "com.gallefen.safare.net.extra.PATH";
    static final String EXTRA_AUTOPLAY =
            "com.gallefen.safare.net.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT =
            "com.gallefen.safare.net.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", ACTION_CANCEL, true);
    }

    @Override
    protected void handle(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            setDownloaded(intent);
        }
    }

    private void setDownloaded(Intent request) {
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String path = request.getStringExtra(EXTRA_PATH);

        if (cancelled) {
            broadcastResult(BROADCAST_CANCELLED, key);
            return;
        }
        // All three extras must be non-empty, and the ERROR broadcast may then carry a null key.
        if (filename == null || filename.length() <= 0 || key == null || key.length() <= 0
                || path == null || path.length() <= 0) {
            broadcastResult(BROADCAST_ERROR, key);
            return;
        }

        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // The disk is read only when no map is registered, so changes held in a registered
                // map take precedence over the file.
                if (file.exists()) {
                    cacheMap = AudioCacheMap.readFrom(file);
                } else {
                    // A fresh map has no delete callback and no status listener, so the evictions
                    // and the status change below notify no one.
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            // Only the last path segment is stored: a path ending in "/audio_cache/1a2b3c4d.mp3"
            // stores "1a2b3c4d.mp3", which getPath later joins to the map's own cache folder.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setCached(key, true);
            // The status is set last, so a listener on a registered map already sees the file name
            // and the cached flag when it hears of DOWNLOADED; it is told only if the status
            // actually changes.
            cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

            // The file is written even when the map came from the registry, so the file on disk
            // matches the map in memory.
            cacheMap.writeTo(file);
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            // IllegalArgumentException: getFileStreamPath refuses a name with a path separator.
            broadcastResult(BROADCAST_ERROR, key);
            return;
        }

        Intent intent = new Intent(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_PATH, path);
        // AUTOPLAY defaults to false, and the pending intent is copied only when the request
        // carried one.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastResult(String action, String key) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
