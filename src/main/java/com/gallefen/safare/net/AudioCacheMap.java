package com.gallefen.safare.net;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by url. At most maxSize entries are kept: adding one
 * more evicts the least recently used entry and deletes its cached file. AudioCacheSaver and
 * AudioCacheUpdater write it with writeTo, AudioCacheLoader reads it with readFrom.
 */
public class AudioCacheMap implements Serializable {
    /**
     * Changing this makes files written before unreadable: readFrom throws InvalidClassException,
     * an IOException, and the loader reports ERROR.
     */
    private static final long serialVersionUID = 1L;

    // Longer extensions are dropped from generated file names.
    private static final int MAX_EXTENSION_LENGTH = 5;

    /**
     * A shared placeholder that holds nothing; AudioCacheService replaces it with a map of its own.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * These are transient, so a map returned by readFrom has no listener and no delete callback
     * until they are set again.
     */
    public transient AudioCacheApi.StatusListener statusListener;
    public transient CacheDeleteListener deleteCallback;

    private final int maxSize;
    // Access order: iteration starts at the least recently used entry.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * A maxSize of 0 or less keeps no entry. Every lookup, including getStatus and isCached,
     * counts as a use and moves the entry to the newest end.
     */
    public AudioCacheMap(int maxSize, CacheDeleteListener deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Returns the stored item, or a fresh empty item that is not stored when the key is absent.
     */
    public synchronized CacheItem getItem(String key) {
        // The fresh item is not stored, so changes made to it are lost; use the setters to record
        // anything.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * The cached file's path, or "" when the key is absent or has no file name yet.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null || item.fileName.length() <= 0) {
            return "";
        }
        return getDirectory() + "/" + item.fileName;
    }

    public synchronized String getTempPath(String key) {
        String path = getPath(key);
        // Empty stays empty, so callers must test the length before using the result as a path.
        // Otherwise the result is the cached file's path plus ".tmp", such as
        // ".../audio_cache/ab.mp3.tmp".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    public synchronized void setCached(String key, boolean cached) {
        // Each setter creates a missing entry, which can evict the least recently used one and
        // delete its file; a null key is ignored.
        CacheItem item = obtainItem(key);
        if (item != null) {
            item.cached = cached;
        }
    }

    /**
     * Creates the entry if absent; the status listener is told only when the status changes.
     */
    public synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = obtainItem(key);
        if (item != null && item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtainItem(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public synchronized void setProgress(String key, int progress, CacheItem.CacheItemStatus status) {
        // Progress is set first, so a status listener already sees the new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setFileName(String key, String fileName) {
        CacheItem item = obtainItem(key);
        if (item != null) {
            item.fileName = fileName;
        }
    }

    /**
     * A file name for the url's download: the hex hash code of the url plus the extension of its
     * path, for example "1a2b3c4d.mp3". A name already used by another entry gets a "_n" suffix
     * before the extension. The name never contains '/'.
     */
    public synchronized String createFileName(String url) {
        // hashCode may be negative; toHexString prints it unsigned, so -1 gives "ffffffff" and the
        // name never holds '-'. A null url gives "0".
        String base = Integer.toHexString(url != null ? url.hashCode() : 0);
        String extension = extensionOf(url);
        String name = base + extension;
        // Suffixes count from 1: when "ab.mp3" is taken the name becomes "ab_1.mp3", then
        // "ab_2.mp3". The url's own entry keeping its name is not a clash.
        for (int n = 1; isNameUsedByOther(name, url); n++) {
            name = base + "_" + n + extension;
        }
        return name;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Adds copies of the other map's entries whose keys this map lacks; entries already here are
     * kept as they are.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }

        // The other map is copied under its own lock first, so the two locks are never held
        // together.
        Map<String, CacheItem> entries = other.copyItems();

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // Copied entries go after the existing ones, so they count as most recently used.
                // Eviction therefore removes this map's oldest entries first and deletes their
                // files.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            evictOverflow();
        }
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory() {
        // The path is built on every call from the current external storage root; it is not
        // checked for being mounted or existing.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.gallefen.safare.net/files/audio_cache").getAbsolutePath();
    }

    /**
     * Reads a map written by writeTo. Anything else in the file is an InvalidObjectException.
     */
    static AudioCacheMap readFrom(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in =
                     new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            Object object = in.readObject();
            // InvalidObjectException is an IOException, so callers that catch IOException also
            // handle a file holding another type.
            if (!(object instanceof AudioCacheMap)) {
                throw new InvalidObjectException("Not an audio cache map: " + file);
            }
            return (AudioCacheMap) object;
        }
    }

    /**
     * Writes the whole map to file.tmp, then renames that onto file, so a failed write leaves the
     * previous file in place.
     */
    void writeTo(File file) throws IOException {
        byte[] data;
        // Serialized under the lock for a consistent snapshot; the disk write happens outside it.
        synchronized (this) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            data = bytes.toByteArray();
        }

        File temp = new File(file.getPath() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(data);
                // The data is forced to the device before the rename, so the file that takes the
                // name holds all the bytes.
                out.getFD().sync();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to rename " + temp + " to " + file);
            }
        } catch (IOException e) {
            // No stray .tmp file is left after a failure, and the error still reaches the caller.
            temp.delete();
            throw e;
        }
    }

    /**
     * Each item is copied, so two maps never share a CacheItem. The order runs from least to most
     * recently used.
     */
    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem source = entry.getValue();
            CacheItem item = new CacheItem();
            item.cached = source.cached;
            item.fileName = source.fileName;
            item.status = source.status;
            item.progress = source.progress;
            copy.put(entry.getKey(), item);
        }
        return copy;
    }

    // Returns the key's item, adding a new one when absent; a null key gives null.
    private CacheItem obtainItem(String key) {
        // The caller holds the lock. With maxSize 0, as in EMPTY, the new item is evicted at once
        // and the returned item is not in the map, so setters on EMPTY change nothing.
        if (key == null) {
            return null;
        }

        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evictOverflow();
        }
        return item;
    }

    // Removes least recently used entries beyond maxSize and deletes their cached files.
    private void evictOverflow() {
        // This runs under the map's lock, and so does the delete callback. An evicted entry's file
        // is deleted only when the entry is cached, has a file name and the file exists; the entry
        // itself is removed in any case.
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();

            CacheItem item = eldest.getValue();
            if (item.cached && item.fileName != null && item.fileName.length() > 0) {
                File file = new File(getDirectory(), item.fileName);
                if (file.exists()) {
                    boolean result = file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDeleted(eldest.getKey(), file.getAbsolutePath(), result);
                    }
                }
            }
        }
    }

    private boolean isNameUsedByOther(String name, String url) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName) && !entry.getKey().equals(url)) {
                return true;
            }
        }
        return false;
    }

    // The extension of the url's last path segment with its dot, such as ".mp3", or "" when it has
    // none, or one that is long or not plain letters and digits.
    private static String extensionOf(String url) {
        if (url == null) {
            return "";
        }

        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        // Skip the scheme and host, so "http://example.com" has no extension.
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash >= 0 ? path.substring(slash) : "";
        }

        // A path ending in '/' has an empty last segment and so no extension. "/song.MP3" gives
        // ".MP3", while "/a.flac22" (six characters) and "/a.m-p" give "".
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }

        String extension = segment.substring(dot + 1);
        if (extension.length() <= 0 || extension.length() > MAX_EXTENSION_LENGTH) {
            return "";
        }
        for (int i = 0; i < extension.length(); i++) {
            char c = extension.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                return "";
            }
        }
        return "." + extension;
    }
}
