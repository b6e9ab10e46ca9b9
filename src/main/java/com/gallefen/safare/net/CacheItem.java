package com.gallefen.safare.net;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of one url in the cache.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed id keeps items serialized earlier readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public boolean cached;
    // The name of the cached file inside the cache directory; null until a download is started.
    public String fileName;
    /**
     * Starts as NONE, so a new item never has a null status.
     */
    public CacheItemStatus status = CacheItemStatus.NONE;
    // The play position in milliseconds.
    public int progress;

    public enum CacheItemStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * A fresh item that is not stored in any map, so changing it changes nothing else.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
