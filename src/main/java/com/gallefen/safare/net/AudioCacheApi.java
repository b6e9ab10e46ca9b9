package com.gallefen.safare.net;

/**
 * The cache service as its clients see it.
 */
public interface AudioCacheApi {

    /**
     * Told when the status of a cache entry changes.
     */
    interface StatusListener {
        /**
         * Only a real change is reported: AudioCacheMap.setStatus skips the call when the status
         * is already the given one.
         */
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
