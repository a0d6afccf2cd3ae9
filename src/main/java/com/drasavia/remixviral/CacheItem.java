package com.drasavia.remixviral;

/**
 * One entry of an {@link AudioCacheMap}: the download state of one audio address, its progress, whether its file is
 * in the cache, and the name of that file in the cache folder. The map changes it; clients only read it.
 */
public class CacheItem {
    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    State status = State.READY;
    int progress;
    boolean cached;
    /**
     * The file's name in the cache folder, or null while none has been recorded.
     */
    String temporaryFilename;

    /**
     * An item that is in no map: READY, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public State getStatus() {
        return status;
    }
}
