/*
 * Keeps one in-memory map of downloaded audio items, tied to a named cache file, and runs loading,
 * saving and downloading for it by starting helper services and listening to their local
 * broadcasts. Maps go to and from those helpers through the static cacheMaps registry, keyed by
 * file name, because the intents carry only the name. The names in loadingFileName, savingFileName
 * and queuedFileName keep one load and one save in flight, and a load of a file that is being
 * saved waits until the save ends. Each started download raises a counter and keeps the service in
 * the foreground. When the counter returns to zero, the map is saved if it changed and the
 * notification is removed.
 */
package com.gallefen.safare.net;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.gallefen.safare.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Can be bound, with onBind returning a LocalBinder, or started with the ACTION_ intents that
 * onStartCommand handles. Every result reaches clients as a local broadcast with CATEGORY_DEFAULT.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file that currentMap belongs to; an empty string means none. switchToCache
     * sets it and unloadCache clears it. download() tags each request with it, and the receivers
     * compare incoming names against it.
     */
    String currentFileName = "";
    /**
     * Raised once per started download by showForegroundNotification and lowered by each terminal
     * result for a pending key. It is clamped at zero, and reaching zero triggers saveIfChanged
     * and stopForeground.
     */
    private int activeDownloadCount;
    /**
     * Wall-clock time of the last map change: a status change, a finished load or a merge.
     * hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFileName, so a cancelled or failed save
     * leaves hasChanged true.
     */
    private long lastSaveTime;
    /**
     * File for which a loader is running. It blocks a second load of the same name and is cleared
     * by the loader's result broadcasts.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File the saver is writing. It blocks a second save of the same name, and while it is set,
     * loadCache queues loads of that name.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * A load that arrived while the same file was being saved. Every saver result for that file
     * starts it.
     */
    private String queuedFileName = "";
    /**
     * Keys whose download was started or reported as DOWNLOADING. The set is set back to null once
     * it empties, and addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;

    /**
     * When non-null, receives every status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Handles loader results. The MERGE_AND_DELETE extra separates loads that fold another file
     * into the current map from loads of the current cache itself.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallefen.safare.net.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.gallefen.safare.net.extra.MERGE_AND_DELETE", false);
                    // The loaded file is a different cache: its map takes over the current entries
                    // and the file is deleted. Only a successful merge counts as a change and is
                    // announced as loaded.
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // With copy true, the map that was current while the load ran is merged
                        // into the loaded map before the loaded map replaces it.
                        switchToCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Marks the cache as changed, so the next saveIfChanged writes the loaded
                        // map back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.gallefen.safare.net.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is tracking is reported as cancelled; results for
                // other names are ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.gallefen.safare.net.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.gallefen.safare.net.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge is recorded persistently and not reported. A missing
                // file for the tracked load is reported as a generic error, because broadcastError
                // carries no file name.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.gallefen.safare.net.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.gallefen.safare.net.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; only the tracked load's error is
                // broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * Reads the flag that markNotFound stores under "notfound_" plus the name in the private
     * preferences file. An empty name gives false. The name must not be null, since its length is
     * read first.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean found = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                found = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return found;
    }

    /**
     * Stores the flag with apply(), which writes to disk asynchronously. It is written when a
     * merge load finds no file and again after mergeAndDelete deletes a merged file.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registry shared by all instances and by helper code that looks maps up by name. It is
     * created lazily on the first put, so getCacheMap returns null before any map has been
     * registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty or null name is ignored. A null map removes that name's entry instead of storing
     * null.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) {
            return;
        }

        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    // Merges a loaded cache file into the current map, then deletes the file.
    private boolean mergeAndDelete(String filename) {
        if ((filename == null) || filename.length() <= 0 || filename.equals(currentFileName)) {
            return false;
        }

        AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap == null) {
            return false;
        }

        if (cacheMap != null) {
            // Rebinds the callbacks so that deletions and status changes in the adopted map reach
            // this service's broadcasts.
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = statusListener;

            if (cacheMap != currentMap && currentMap != null) {
                cacheMap.merge(currentMap);
            }

            currentMap = cacheMap;

            // The adopted map now answers for currentFileName, so a later save of that name writes
            // the merged content.
            putCacheMap(currentFileName, currentMap);
        }

        // getFileStreamPath resolves the bare name inside the app's private files directory.
        File deleteTarget = AudioCacheService.this.getFileStreamPath(filename);
        final String deleteTargetPath = deleteTarget.getAbsolutePath();

        if (deleteTarget.exists()) {
            // The deletion result is not used; the not-found flag and the registry removal below
            // happen whether or not the delete succeeds.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onDeleted(boolean result) {
                }
            });

            deleteTask.execute(deleteTargetPath);
        }

        markNotFound(AudioCacheService.this, filename);

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(filename);
        }

        return true;
    }

    /**
     * Ignores empty names, a null map and a file that is already being saved. The map is
     * registered under the name so the saver can fetch it, because the intent carries only the
     * name. ContextCompat starts the saver as a foreground service where the platform requires it.
     */
    private void startSaver(String filename, AudioCacheMap currentMap) {
        if (filename == null || filename.length() <= 0 || currentMap == null || filename.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        putCacheMap(filename, currentMap);

        intent.putExtra(EXTRA_FILENAME, filename);

        savingFileName = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Saves the current map under currentFileName only if it changed since the last successful
     * save. With currentFileName empty, startSaver returns without saving.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Acts only on results for savingFileName. Each outcome clears savingFileName before starting
     * a queued load. The order matters: while savingFileName still named the file, loadCache would
     * just queue the load again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallefen.safare.net.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    // Re-announces the helper's result as this service's own SAVED broadcast, so
                    // clients listen to a single source.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Starts the load that loadCache queued for the file just saved.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.gallefen.safare.net.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.gallefen.safare.net.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Actions that onStartCommand accepts. Starting the service with ACTION_START only triggers
     * onCreate, which registers the receivers.
     */
    static final String ACTION_START             =
            "com.gallefen.safare.net.AudioCache.action.START";
    static final String ACTION_SAVE_CACHE        =
            "com.gallefen.safare.net.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE        =
            "com.gallefen.safare.net.AudioCache.action.LOAD_CACHE";
    static final String ACTION_DOWNLOAD        =
            "com.gallefen.safare.net.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE           =
            "com.gallefen.safare.net.AudioCache.action.DELETE";
    static final String ACTION_SET_ITEM         =
            "com.gallefen.safare.net.AudioCache.action.SET_ITEM";
    /**
     * Broadcasts this service sends through LocalBroadcastManager, all with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_LOADED       =
            "com.gallefen.safare.net.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED         =
            "com.gallefen.safare.net.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR         =
            "com.gallefen.safare.net.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED         =
            "com.gallefen.safare.net.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE         =
            "com.gallefen.safare.net.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING  =
            "com.gallefen.safare.net.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED  =
            "com.gallefen.safare.net.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED  =
            "com.gallefen.safare.net.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE  =
            "com.gallefen.safare.net.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String EXTRA_FILENAME    =
            "com.gallefen.safare.net.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED    =
            "com.gallefen.safare.net.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FROM_URI          =
            "com.gallefen.safare.net.extra.FROM_URI";
    private static final String EXTRA_TO_PATH          =
            "com.gallefen.safare.net.extra.TO_PATH";
    private static final String EXTRA_STATUS          =
            "com.gallefen.safare.net.extra.STATUS";
    private static final String EXTRA_OVERWRITE          =
            "com.gallefen.safare.net.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY          =
            "com.gallefen.safare.net.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT          =
            "com.gallefen.safare.net.extra.AUTOPLAY_INTENT";

    /**
     * Carries the item key in STATUS_CHANGE broadcasts. In ERROR broadcasts it carries either a
     * key, an empty string (broadcastError) or the downloader's error message.
     */
    public static final String EXTRA_FILE          =
            "com.gallefen.safare.net.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.gallefen.safare.net.extra.ERROR_MESSAGE";

    /**
     * Assigned in onCreate. Every broadcast helper and receiver below depends on onCreate having
     * run first.
     */
    LocalBroadcastManager       localBroadcastManager;

    /**
     * Given to every map this service adopts. It reports a deletion the map performs as DELETED,
     * and a failed one as ERROR with a message that includes the file path.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback =
            new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String key, String filepath, boolean result) {
            if (result) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /**
     * Map used before any cache file is loaded, built with 1024, the value getDefaultCacheSize
     * returns. onCreate attaches statusListener to it.
     */
    AudioCacheMap currentMap = new AudioCacheMap(1024, deleteCallback);

    /**
     * Every status change marks the cache as changed and then broadcasts STATUS_CHANGE with the
     * enum name and key, so saveIfChanged later picks it up.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent notification = new Intent();
            notification.setAction(BROADCAST_STATUS_CHANGE);
            notification.addCategory(Intent.CATEGORY_DEFAULT);
            notification.putExtra(EXTRA_STATUS, status.name());
            notification.putExtra(EXTRA_FILE, key);

            localBroadcastManager.sendBroadcast(notification);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Example: a change at 5000 ms with the last save at 4000 ms gives true. After SAVED sets
     * lastSaveTime to 6000 it gives false. Equal times count as unchanged.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Assigned in onCreate and used to update the foreground notification with download progress.
     */
    private NotificationManager notificationManager;

    static int getDefaultCacheSize() {
        return 1024;
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused for the start and progress notifications on the channel that onCreate
     * creates. Text and progress set on it remain in every later build until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each call counts one download and reposts the foreground notification under the same id, so
     * a single notification covers every running download.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adding a key that is already present changes nothing, so a key reported by both download()
     * and a DOWNLOADING broadcast is held once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final void loadCache(String filename) {
        // Skips empty names and a repeat load of the file already loading.
        if (filename == null || filename.length() == 0 || filename.equals(loadingFileName)) {
            return;
        }
        // A load of the file being saved waits in queuedFileName until the save ends.
        if (filename.equals(savingFileName)) {
            queuedFileName = filename;
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // Recorded before the loader starts, so an immediate second request for the same name
        // returns early.
        loadingFileName = filename;

        startService(intent);

        // A load that started directly drops any queued request for the same name, so the saver
        // receiver does not load it twice.
        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    final void saveCache(String filename) {
        // Always saves currentMap, whatever the name. Saving under "b" while "a" is current
        // registers the current map under "b" as well.
        startSaver(filename, currentMap);
    }

    /** The named file stops being the current cache; its map stays registered for a saver. */
    final void unloadCache(String filename) {
        // Only the name is cleared. currentMap stays in use, so status updates still change it,
        // but saveIfChanged stops writing it and new downloads are tagged with an empty cache
        // name.
        if (filename != null && filename.equals(currentFileName)) {
            currentFileName = "";
        }
    }

    /**
     * Like the other item accessors, this does nothing once onDestroy has set currentMap to null.
     */
    public final void setItemProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public final void setItemProgress(String key, int progress, CacheItem.CacheItemStatus status) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    /**
     * The parameter hides the field, which is assigned only at the end. With no registered map, an
     * empty placeholder is registered under the name and a load is started; the old map's entries
     * are not carried over. With a registered map, it takes this service's callbacks and, when
     * copy is true, first merges the outgoing map.
     */
    final void switchToCache(String currentFileName, boolean copy) {
        AudioCacheMap cacheMap = getCacheMap(currentFileName);
        if (cacheMap == null) {
            currentMap = new AudioCacheMap(1024, deleteCallback);
            currentMap.statusListener = statusListener;
            putCacheMap(currentFileName, currentMap);
            loadCache(currentFileName);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = statusListener;
            if (copy && currentMap != null && cacheMap != currentMap) {
                cacheMap.merge(currentMap);
            }
            currentMap = cacheMap;
        }
        this.currentFileName = currentFileName;
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty EXTRA_FILE and no message. Loader and saver failures use it, so
     * receivers cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String filepath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filepath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe: with no pending set or a null key it returns false.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Handles FileDownloader results. Each result carries the cache file name that download()
     * attached when the request was sent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // forCurrentCache means the broadcast names the cache file that is current now; such
            // broadcasts are applied even if the key is not yet in the map.
            boolean forCurrentCache = (cacheFilename != null) && cacheFilename.equals(currentFileName);
            String key, filepath;
            if ("com.gallefen.safare.net.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                // A DOWNLOADING report marks the item, records it as pending, even if download()
                // did not add it, and is relayed to clients.
                if (key != null && key.length() > 0 && (forCurrentCache || currentMap.contains(key))) {
                    filepath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, filepath);
                }
            }
            if ("com.gallefen.safare.net.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                // Stays false when the key belongs neither to the current map nor to the current
                // cache, so such results never lower the counter here.
                boolean wasPending = false;
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || currentMap.contains(key)) {
                        filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the status changes, so listeners that
                        // react to DOWNLOADED already see the item as cached.
                        currentMap.setCached(key, true);
                        currentMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // Sends the caller's play intent once the file is in place. An intent that
                        // was already cancelled is ignored.
                        if (autoplay) {
                            PendingIntent playIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Example: with two downloads running the counter is 2. The first result
                        // lowers it to 1 and the second to 0, which saves the map and removes the
                        // notification. A result tagged with the current cache always counts, even
                        // if its key was never in pendingDownloads.
                        wasPending = forCurrentCache || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filepath);

                        if (wasPending) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                // Saving when the last download ends captures the cached flags and
                                // statuses set above.
                                saveIfChanged();

                                // true also removes the download notification.
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there.
                    if (!forCurrentCache) {
                        // Runs even when the key was found in currentMap above, so an item present
                        // in both maps is updated in both. The key has then already left
                        // pendingDownloads, so the updater's later result does not lower the
                        // counter a second time.
                        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent serviceIntent =
                                    new Intent(
                                            "com.gallefen.safare.net.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(),
                                            AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every extra of the downloader's broadcast, including any
                                // autoplay extras, and then adds the file name, key and path under
                                // the updater's own extra names.
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            serviceIntent.putExtra("com.gallefen.safare.net.extra.KEY", key);
                            serviceIntent.putExtra("com.gallefen.safare.net.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.gallefen.safare.net.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (forCurrentCache || currentMap.contains(key))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.gallefen.safare.net.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.gallefen.safare.net.extra.TOTAL_BYTES", 0L);
                    filepath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Shows only the last path segment. Example: "/data/files/a.mp3" becomes
                    // "a.mp3". A path with no '/' falls back to the last '\\', and a path with
                    // neither is shown unchanged.
                    String filename = (filepath != null) ? filepath : "";
                    if (filepath != null) {
                        int pos = filepath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filepath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = filepath.substring(pos + 1);
                        }
                    }
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(filename)
                                    .setProgress((int)total, (int)progress, false)
                                    .build();

                    // Uses the same id as startForeground, so the foreground notification itself
                    // shows the progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.gallefen.safare.net.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (forCurrentCache || currentMap.contains(key))) {
                    // A cancelled download is only marked on the item; clients learn of it through
                    // the STATUS_CHANGE that setStatus triggers.
                    currentMap.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);

                    boolean wasPending = forCurrentCache || isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (wasPending) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.gallefen.safare.net.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (forCurrentCache || currentMap.contains(key))) {
                    currentMap.setStatus(key, CacheItem.CacheItemStatus.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // The downloader's message goes into EXTRA_FILE and no key is attached.
                    // Without a message, the generic empty error is sent.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    boolean wasPending = forCurrentCache || isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (wasPending) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tags each download with its cache file name, so results can be matched to currentFileName or
     * forwarded to the updater.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.gallefen.safare.net.extra.AUDIO_CACHE_FILENAME";

    /**
     * Handles results of the SET_DOWNLOADED requests that FileDownloaderReceiver forwards. It
     * leaves currentMap alone and only settles autoplay, the pending set and the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String path;
            if ("com.gallefen.safare.net.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.gallefen.safare.net.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.gallefen.safare.net.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent playIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Updater results use only the pending set, not forCurrentCache, to decide
                    // whether to lower the counter.
                    boolean wasPending = isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Relays the download to clients with the path that the updater reports.
                    broadcastDownloaded(key, path);

                    if (wasPending) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.gallefen.safare.net.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.gallefen.safare.net.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasPending = isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (wasPending) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.gallefen.safare.net.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.gallefen.safare.net.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasPending = isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (wasPending) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver audioCacheUpdaterReceiver;

    /**
     * The query methods below fall back to false, "" or CacheItem.empty() when currentMap is null,
     * which is the case after onDestroy.
     */
    public final boolean isCached(String key) {
        boolean cached = false;

        if (currentMap != null) {
            cached = currentMap.isCached(key);
        }

        return cached;
    }

    public final String getItemPath(String key) {
        String filepath = "";
        if (currentMap != null) {
            filepath = currentMap.getPath(key);
        }

        return filepath;
    }

    public final String getItemTempPath(String key) {
        String filepath = "";
        if (currentMap != null) {
            filepath = currentMap.getTempPath(key);
        }

        return filepath;
    }

    public final boolean isLoaded(String key) {
        boolean loaded = false;

        if (currentMap != null) {
            loaded = currentMap.contains(key);
        }

        return loaded;
    }

    public final CacheItem getItem(String url) {
        CacheItem item;
        if (currentMap != null) {
            item = currentMap.getItem(url);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * A plain download: no overwrite, no autoplay, no play intent.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    public final boolean deleteItem(final String url) {
        // Returns false without doing anything for an empty URL, and also whenever NetworkChecker
        // reports no connection.
        if (currentMap == null || url == null || url.length() <= 0) {
            return false;
        }

        if (!NetworkChecker.isConnected()) {
            return false;
        }

        // Returns true for any cached item, although an existing file is deleted asynchronously.
        // The map is updated and DELETED or ERROR is broadcast only when the delete task finishes.
        // A file that is already missing just resets the item to READY with no broadcast.
        if (currentMap.isCached(url)) {
            final String path = currentMap.getPath(url);
            if (path != null && path.length() > 0) {
                File deleteTarget = new File(path);
                if (deleteTarget.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                currentMap.setCached(url, false);
                                currentMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    currentMap.setCached(url, false);
                    currentMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Pinning is stored as the cached flag, the same flag downloads set.
     */
    public final void setItemPinned(String key, boolean pinned) {
        if (currentMap != null) {
            currentMap.setCached(key, pinned);
        }
    }

    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(intent);
    }

    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A download already in progress counts as success and does not start a second copy.
        if (isPending(url)) {
            return true;
        }

        if (currentMap == null || url == null || url.length() <= 0) {
            return false;
        }

        // Without overwrite, an item whose file exists is reported as ALREADY_IN_CACHE and
        // succeeds with no network access. If the file is gone, the item is downloaded again.
        if (!overwrite && currentMap.isCached(url)) {
            String filepath = currentMap.getPath(url);
            if (new File(filepath).exists()) {
                currentMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                broadcastAlreadyInCache(url, filepath);
                return true;
            }
        }

        boolean connected = NetworkChecker.isConnected();
        // Offline, the method returns false and leaves the item, the counter and the notification
        // unchanged.
        if (connected) {
            Notification notification =
                    getNotificationBuilder()
                            .setContentText("")
                            .build();

            // Only a started download raises activeDownloadCount; its terminal download broadcast
            // lowers it.
            showForegroundNotification(notification);

            // The item's file name is assigned before the intent is built, so getPath below
            // returns the destination for this download. The cache directory is created first.
            currentMap.setStatus(url, CacheItem.CacheItemStatus.QUEUED);
            new File(currentMap.getDirectory()).mkdirs();
            String tempPath = currentMap.createFileName(url);
            currentMap.setFileName(url, tempPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, url);
            intent.putExtra(EXTRA_TO_PATH, currentMap.getPath(url));
            intent.putExtra("com.gallefen.safare.net.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            intent.putExtra("com.gallefen.safare.net.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            // The downloader always receives false here; the overwrite argument only skips the
            // already-cached shortcut above.
            intent.putExtra(EXTRA_OVERWRITE, false);

            ArrayList<String> extras = new ArrayList<>();
            extras.add("text/html");
            // Asks the downloader to reject text/html responses in addition to sending the audio
            // Accept header.
            intent.putStringArrayListExtra("com.gallefen.safare.net.extra.UNACCEPTABLE_MIME_TYPES", extras);
            startService(intent);

            // Recorded after startService, and before any broadcast from the downloader can
            // arrive, because local broadcasts are delivered on the main thread this method runs
            // on.
            addPendingDownload(url);
        }
        return connected;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because every receiver registration and broadcast uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This low-importance channel is hidden on
        // the lock screen, shows no badge and uses no lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a private one before attaching the
        // status listener.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(1024, deleteCallback);
        }
        currentMap.statusListener = statusListener;

        // Each receiver is created and registered once. Registering the saver and loader receivers
        // resets savingFileName and loadingFileName, so no stale name blocks a new save or load.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.gallefen.safare.net.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilter.addAction("com.gallefen.safare.net.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.gallefen.safare.net.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.gallefen.safare.net.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.gallefen.safare.net.FileDownloader.broadcast.ERROR");

            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter("com.gallefen.safare.net.AudioCacheSaver.broadcast.SAVED");

            saverFilter.addAction("com.gallefen.safare.net.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.gallefen.safare.net.AudioCacheSaver.broadcast.ERROR");

            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter("com.gallefen.safare.net.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.gallefen.safare.net.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.gallefen.safare.net.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.gallefen.safare.net.AudioCacheLoader.broadcast.ERROR");

            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (audioCacheUpdaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter("com.gallefen.safare.net.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.gallefen.safare.net.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.gallefen.safare.net.AudioCacheUpdater.broadcast.ERROR");

            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (audioCacheUpdaterReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheUpdaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver a null intent. The intent and its action must not be null.
        int res = Service.START_NOT_STICKY;
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name falls back to currentFileName; if both are empty, saveCache
                // and loadCache ignore the request.
                if ((filename == null || filename.length() == 0)
                        && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                // With ONLY_IF_CHANGED set, a save is skipped when nothing changed since the last
                // successful save.
                if (!onlyIfChanged || hasChanged()) {
                    saveCache(filename);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0)
                        && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                loadCache(filename);
            } else if (action.equals(ACTION_SET_ITEM)) {
            } else if (action.equals(ACTION_DOWNLOAD)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // The overwrite, autoplay and play-intent extras are passed straight through; the
                // return value is not used.
                download(key, overwrite, autoplay, intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } else if (action.equals(ACTION_DELETE)) {
                deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
            }
        }
        return res;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper result changes the map while it is being
        // released.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (audioCacheUpdaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheUpdaterReceiver);
            audioCacheUpdaterReceiver = null;
        }

        // savingFileName was cleared above, so this save is not blocked by the same-name check.
        // startSaver registers the map in cacheMaps, where it outlives this service.
        saveIfChanged();

        if (currentMap != null) {
            // Detaches the callbacks so the map, still reachable through cacheMaps, no longer
            // calls back into the destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }

        currentMap = null;

        super.onDestroy();
    }
}
