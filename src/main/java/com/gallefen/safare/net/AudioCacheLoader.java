/*
 * Each request runs on the IntentService worker thread, one at a time, and each path below ends
 * with one local broadcast. The cancelled flag is checked before and again after the file is read,
 * so a map read while a CANCEL arrived is dropped instead of registered. Unlike the saver and
 * updater, the loader passes false for foreground.
 */
package com.gallefen.safare.net;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files and registers the map under the file name with
 * AudioCacheService.putCacheMap, then broadcasts LOADED (FILE_NOT_FOUND, ERROR or CANCELLED
 * otherwise). Every broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheFileService {
    static final String ACTION_CANCEL =
            "com.gallefen.safare.net.AudioCacheLoader.action.CANCEL";
    static final String BROADCAST_LOADED =
            "com.gallefen.safare.net.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND =
            "com.gallefen.safare.net.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR =
            "com.gallefen.safare.net.AudioCacheLoader.broadcast.ERROR";
    static final String BROADCAST_CANCELLED =
            "com.gallefen.safare.net.AudioCacheLoader.broadcast.CANCELLED";
    static final String EXTRA_FILENAME =
            "com.gallefen.safare.net.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE =
            "com.gallefen.safare.net.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader", ACTION_CANCEL, false);
    }

    @Override
    protected void handle(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to false; the loader never acts on this flag and only echoes it, so the
        // receiver decides what to do with the loaded map.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
            return;
        }
        // A null or empty name is refused before any file lookup, and the ERROR broadcast then
        // carries that same null or empty name.
        if (filename == null || filename.length() <= 0) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }

        AudioCacheMap cacheMap;
        try {
            File file = getFileStreamPath(filename);
            // A directory, or nothing at all at this path, counts as FILE_NOT_FOUND rather than
            // ERROR.
            if (!file.isFile()) {
                broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
                return;
            }
            // A file holding some other object fails with InvalidObjectException, an IOException,
            // and so ends as ERROR.
            cacheMap = AudioCacheMap.readFrom(file);
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            // IllegalArgumentException: getFileStreamPath refuses a name with a path separator.
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }

        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
            return;
        }

        // The map is registered only after the second cancel check, so a cancelled load registers
        // nothing.
        AudioCacheService.putCacheMap(filename, cacheMap);
        broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match, since every category of an
        // intent must appear in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
