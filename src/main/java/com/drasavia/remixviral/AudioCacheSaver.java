package com.drasavia.remixviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that {@link AudioCacheService#getCache} holds for EXTRA_FILENAME into that file of the app's
 * files, and sends SAVED, ERROR or CANCELLED with EXTRA_FILENAME. It is started with startForegroundService, so
 * it is in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.drasavia.remixviral.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.drasavia.remixviral.AudioCacheSaver.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.drasavia.remixviral.AudioCacheSaver.broadcast.CANCELLED";

    /**
     * Set when the service is destroyed while a save is still to be written.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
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
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = BROADCAST_SAVED;
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else if (cache == null) {
            action = BROADCAST_ERROR;
        } else {
            try {
                cache.save(getFileStreamPath(filename));
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
