package com.drasavia.remixviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME of the app's files into a new {@link AudioCacheMap}, registers it with
 * {@link AudioCacheService#putCache}, and sends LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each with
 * EXTRA_FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.drasavia.remixviral.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.drasavia.remixviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.drasavia.remixviral.AudioCacheLoader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.drasavia.remixviral.AudioCacheLoader.broadcast.CANCELLED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.drasavia.remixviral.extra.MERGE_AND_DELETE";

    /**
     * Set when the service is destroyed while a load is under way; the map read is then not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String action = BROADCAST_LOADED;
        if (!file.exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        } else {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                cache.load(file);
                if (cancelled)
                    action = BROADCAST_CANCELLED;
                else
                    AudioCacheService.putCache(filename, cache);
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
