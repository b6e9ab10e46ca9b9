package com.gallefen.safare.net;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under a file name to that file in
 * the app's files, then broadcasts SAVED (ERROR or CANCELLED otherwise) with FILENAME. Started with
 * ContextCompat.startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends CacheFileService {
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

    public AudioCacheSaver() {
        super("AudioCacheSaver", ACTION_CANCEL, true);
    }

    @Override
    protected void handle(Intent intent) {
        save(intent.getStringExtra(EXTRA_FILENAME));
    }

    private void save(String filename) {
        // Cancel is checked only before writing; a write already under way runs to its end.
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }

        // Only a map registered under the same file name can be saved. Without one, nothing is
        // written and the earlier file stays.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }

        try {
            // writeTo goes through a .tmp file and a rename, so a failed write leaves the earlier
            // file whole.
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
        // A receiver's filter must list CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
