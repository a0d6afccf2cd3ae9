package com.drasavia.remixviral;

/**
 * What a client bound to {@link AudioCacheService} (through {@link ServiceBinder}) can ask of the audio cache.
 * Keys are the audio's addresses.
 */
public interface AudioCacheApi {
    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State status);
    }

    boolean isCached(String key);

    CacheItem getCacheItem(String key);

    void setProgressAndStatus(String key, int percent, CacheItem.State status);

    void setStatus(String key, CacheItem.State status);

    /**
     * Downloads the audio at key into the cache unless it is there already.
     * @return false if nothing could be started (no key or no network)
     */
    boolean queueDownload(String key);

    /**
     * Deletes the cached file of key; the result comes later as a broadcast.
     * @return true if the delete was accepted
     */
    boolean deleteCachedFile(String key);

    /**
     * Makes the named cache file the current one.
     */
    void selectCache(String cacheFilename);
}
