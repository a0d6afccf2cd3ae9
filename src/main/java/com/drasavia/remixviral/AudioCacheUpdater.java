package com.drasavia.remixviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: ACTION_SET_DOWNLOADED takes the map of
 * AUDIO_CACHE_FILENAME (from the registry, else from the file), marks EXTRA_KEY cached and DOWNLOADED at
 * EXTRA_PATH, and saves the file. It sends SAVED, ERROR or CANCELLED with the extras it was started with. It is
 * started with startForegroundService, so it is in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.drasavia.remixviral.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.drasavia.remixviral.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.drasavia.remixviral.AudioCacheUpdater.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.drasavia.remixviral.AudioCacheUpdater.broadcast.CANCELLED";

    /**
     * Set when the service is destroyed while an update is still to be saved.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        File file = getFileStreamPath(filename);
        String action = BROADCAST_SAVED;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists())
                    cache.load(file);
            }
            cache.setTemporaryFilename(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.State.DOWNLOADED);
            if (cancelled)
                action = BROADCAST_CANCELLED;
            else
                cache.save(file);
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
