package com.drasavia.remixviral;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by forwarding item calls to the map held in cache; while cache is null,
 * as after onDestroy, the getters return an empty string, false or CacheItem.empty() and the
 * setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    //************************************************************************************************************************************************
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results from AudioCacheUpdater, which records downloads in a cache file
            // other than the current one. Each branch first requires a non-empty key. SAVED is
            // relayed as this service's DOWNLOADED broadcast for any key, while the pending-set
            // and foreground bookkeeping in all three branches runs only for keys this instance
            // still holds in pendingDownloads.
            String action = intent.getAction();
            if ("com.drasavia.remixviral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key!=null && key.length()>0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Launch the intent to play?
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        // The PendingIntent is fired before any bookkeeping; a CanceledException,
                        // thrown when its creator has cancelled it, is caught and ignored so the
                        // rest of this branch still runs.
                        PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Keys enter the pending set through download() or a DOWNLOADING event, so
                    // only those lower foregroundCount here; a SAVED for any other key is relayed
                    // without touching the count.
                    if (isPending(key)) {
                        // Downloaded
                        if(pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            // An emptied set is dropped to null; addPendingDownload recreates it
                            // on demand and isPending treats null as empty, so both forms mean no
                            // pending downloads.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // Lowers the count raised by startForegroundNotification. If it was
                        // already 0, the decrement gives -1 and the floor resets it to 0. At zero
                        // the current map is saved when it has changes and the foreground
                        // notification is removed along with foreground mode.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.drasavia.remixviral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Unlike SAVED, a CANCELLED result is acted on only for a pending key and sends no
                // broadcast of its own; it just releases the key and its share of foregroundCount.
                if(key!=null && key.length()>0 && isPending(key)) {
                    if(pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.drasavia.remixviral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Same handling as CANCELLED: an updater failure releases the pending key and may
                // end foreground mode, but no error broadcast goes out from here.
                if(key!=null && key.length()>0 && isPending(key)) {
                    if(pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    //************************************************************************************************************************************************
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles FileDownloader events. Each branch reads the source URI as key and returns
            // at once when it is missing or empty; the event is then acted on when it belongs to
            // the current cache file or the current map already contains the key. DOWNLOADED also
            // hands events for other cache files to AudioCacheUpdater.
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.drasavia.remixviral.extra.AUDIO_CACHE_FILENAME");
            // download() and cancelDownload() send currentFilename in this extra; comparing it
            // with currentFilename now tells whether the event is for the file that is current at
            // this moment. Example: a download started under file A, followed by selectCache(B),
            // arrives tagged A, gives false, and leaves cache.contains(key) to decide.
            boolean isCurrentFile = filename!=null && filename.equals(currentFilename);
            if ("com.drasavia.remixviral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // This return leaves onReceive entirely, so an event without a key has no effect
                // at all.
                if(key==null || key.length()==0)
                    return;
                if(isCurrentFile || cache.contains(key)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Marks the item DOWNLOADING and adds the key to the pending set; the set
                    // ignores a duplicate, so a key already added by download() stays one entry.
                    // This path does not raise foregroundCount.
                    cache.setStatus(key, CacheItem.State.DOWNLOADING);
                    addPendingDownload(key);
                    // Forward the broadcast
                    broadcastDownloading(key, path);
                }
            }
            if ("com.drasavia.remixviral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key==null || key.length()==0)
                    return;
                if(isCurrentFile || cache.contains(key)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The cached flag is set before the status, so by the time the status becomes
                    // DOWNLOADED, isCached(key) already reports true.
                    cache.setCached(key, true);
                    cache.setStatus(key, CacheItem.State.DOWNLOADED);
                    // Launch the intent to play?
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        // As in the updater receiver, autoplay fires before the map is saved, and
                        // a cancelled PendingIntent is ignored.
                        PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Downloaded
                    boolean decForeground = isCurrentFile || isPending(key);
                    // decForeground was taken above because removing the key here makes
                    // isPending(key) false; testing it afterwards would skip the decrement for
                    // every pending download.
                    if(pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Relayed for every matching key, including one downloaded under another cache
                    // file but also present in the current map.
                    broadcastDownloaded(key, path);
                    // For the current file the count drops even when the key is not pending; for
                    // other files only a pending key lowers it.
                    if (decForeground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // This test sits outside the block above, so a download for another file whose key
                // the current map also holds updates the current map there and is still passed to
                // the updater here.
                if(!isCurrentFile) {
                    // The download belongs to another cache file, so let the updater record it there
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The updater is started only with a non-empty cache filename, key and path;
                    // an event lacking any of them is not recorded in its file.
                    if(filename!=null && !filename.isEmpty() && key!=null && !key.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updaterIntent = new Intent("com.drasavia.remixviral.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        // All extras of the downloader broadcast are copied first, then filename,
                        // key and path are written over them, so the explicit values win where
                        // names coincide.
                        if(intent!=null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.drasavia.remixviral.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra(EXTRA_KEY, key);
                        updaterIntent.putExtra(EXTRA_PATH, path);
                        // Started as a foreground service, which on Android O and later obliges
                        // the updater to call startForeground soon after starting;
                        // AudioCacheUpdaterReceiver listens for its results.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.drasavia.remixviral.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key==null || key.length()==0)
                    return;
                if(isCurrentFile || cache.contains(key)) {
                    // Both counts default to 0 when the extra is absent.
                    long bytesPosition = intent.getLongExtra("com.drasavia.remixviral.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.drasavia.remixviral.extra.TOTAL_BYTES", 0);

                    // Update the progress in the notification
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Keeps the text after the last separator, trying '/' first and '\' only when
                    // the path has no '/'. Example: "/sdcard/cache/track.mp3" gives "track.mp3"; a
                    // path with no separator is shown whole, and a null path leaves the text
                    // empty.
                    String pathFilename = "";
                    if (path != null) {
                        int i = path.lastIndexOf('/');
                        if (i < 0)
                            i = path.lastIndexOf('\\');
                        pathFilename = i >= 0 ? path.substring(i + 1) : path;
                    }
                    // The shared builder is reused, so each event overwrites the previous content
                    // text and progress; the long byte counts are narrowed to int for setProgress,
                    // and the false argument makes the bar determinate.
                    Notification notification = getNotificationBuilder()
                            .setContentText(pathFilename)
                            .setProgress((int) bytesTotal, (int) bytesPosition, false)
                            .build();
                    // Posting under the foreground notification's id updates that notification in
                    // place, and setOnlyAlertOnce on the builder keeps the repeated updates
                    // silent.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.drasavia.remixviral.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key==null || key.length()==0)
                    return;
                if(isCurrentFile || cache.contains(key)) {
                    // The CANCELLED status is recorded for any matching key, but the pending set
                    // and foregroundCount change only for the current file or a pending key.
                    cache.setStatus(key, CacheItem.State.CANCELLED);
                    // Cancelled
                    if(isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.drasavia.remixviral.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key==null || key.length()==0)
                    return;
                if(isCurrentFile || cache.contains(key)) {
                    cache.setStatus(key, CacheItem.State.ERROR);
                    // A message from the downloader is forwarded with the key as EXTRA_FILE;
                    // without one, broadcastError sends a generic error whose EXTRA_FILE is empty.
                    String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
                        errorIntent.putExtra(EXTRA_FILE, key);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same release as for CANCELLED; the error broadcast above goes out whether or
                    // not this step runs.
                    if(isCurrentFile || isPending(key)) {
                        // Error
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    //************************************************************************************************************************************************
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioCacheSaver results. Each branch accepts only the filename held in
            // pendingSaveFilename, so a report for an earlier save that startSaver has since
            // replaced is ignored. Every accepted result clears pendingSaveFilename and then
            // starts a load waiting in queuedFilename.
            String action = intent.getAction();
            if ("com.drasavia.remixviral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saverFilename = intent.getStringExtra(EXTRA_FILENAME);
                if(saverFilename!=null && saverFilename.equals(pendingSaveFilename)) {
                    // lastSavedTime only moves on a successful save, and only to when that save
                    // started, so a change made while it ran stays unsaved. After a cancel or an
                    // error, hasUnsavedChanges() stays true and the next save attempt goes ahead.
                    lastSavedTime = saveStartedTime;
                    broadcastSaved(saverFilename);
                    // Clearing it lets startSaver accept the same filename again.
                    pendingSaveFilename = "";
                    if(queuedFilename!=null && queuedFilename.length()>0) {
                        // startLoader clears queuedFilename itself when it starts that name, so
                        // the reset below matters only when startLoader declines, for example
                        // because that file is already loading.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.drasavia.remixviral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saverFilename = intent.getStringExtra(EXTRA_FILENAME);
                if(saverFilename!=null && saverFilename.equals(pendingSaveFilename)) {
                    // A cancelled save leaves lastSavedTime unchanged and is reported through this
                    // service's CANCELLED broadcast, the same action a cancelled load produces.
                    broadcastCancelled(saverFilename);
                    pendingSaveFilename = "";
                    if(queuedFilename!=null && queuedFilename.length()>0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.drasavia.remixviral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saverFilename = intent.getStringExtra(EXTRA_FILENAME);
                if(saverFilename!=null && saverFilename.equals(pendingSaveFilename)) {
                    // No message from the saver is passed on: broadcastError sends an empty
                    // EXTRA_FILE.
                    broadcastError();
                    pendingSaveFilename = "";
                    if(queuedFilename!=null && queuedFilename.length()>0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    //************************************************************************************************************************************************
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioCacheLoader results. With MERGE_AND_DELETE set, a LOADED map is folded
            // into the current one by mergeLoadedCache; otherwise a LOADED for the current
            // filename makes the loaded map current. CANCELLED, FILE_NOT_FOUND and ERROR matter
            // only for the filename in loadingFilename, apart from FILE_NOT_FOUND on a merge,
            // which marks the file in preferences.
            String action = intent.getAction();
            if ("com.drasavia.remixviral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loaderFilename = intent.getStringExtra(EXTRA_FILENAME);
                if(loaderFilename!=null && loaderFilename.length()>0) {
                    if (intent.getBooleanExtra("com.drasavia.remixviral.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = mergeLoadedCache(loaderFilename);
                        if(merged) {
                            // A successful merge counts as a change, so the next saveCurrentCache
                            // writes the merged map to the current file; a failed merge broadcasts
                            // nothing.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(loaderFilename);
                        }
                    } else if(loaderFilename.equals(currentFilename)) {
                        // With putOldCache true, entries gathered in memory while the file loaded
                        // are merged into the map the registry now holds for this name, and that
                        // map becomes cache. If the registry entry is the very object already
                        // current, nothing is merged.
                        switchCache(loaderFilename, true);
                        // If the queued file just got loaded, forget it
                        if(loaderFilename.equals(queuedFilename))
                            queuedFilename = "";
                        // Mark as changed so it gets saved
                        lastUpdateTime = System.currentTimeMillis();
                        // Broadcast
                        broadcastLoaded(loaderFilename);
                        // Cleared last, after the broadcast, so startLoader accepts this filename
                        // again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.drasavia.remixviral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loaderFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in progress is reported; a CANCELLED for any other filename is
                // dropped.
                if(loaderFilename!=null && loaderFilename.equals(loadingFilename)) {
                    broadcastCancelled(loaderFilename);
                    loadingFilename = "";
                }
            } else if ("com.drasavia.remixviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loaderFilename = intent.getStringExtra(EXTRA_FILENAME);
                // If we're merging and deleting a file then we mark that file as not being present
                if (intent.getBooleanExtra("com.drasavia.remixviral.extra.MERGE_AND_DELETE", false)) {
                    // Marking the file lets mergeAndDelete skip it next time instead of asking the
                    // loader again; markNotFound itself ignores a null or empty name.
                    markNotFound(AudioCacheService.this, loaderFilename);
                } else if(loaderFilename!=null && loaderFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.drasavia.remixviral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loaderFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors on a merge load are ignored and the file is not marked, so a later
                // mergeAndDelete for it starts another load.
                if (!intent.getBooleanExtra("com.drasavia.remixviral.extra.MERGE_AND_DELETE", false)) {
                    if(loaderFilename!=null && loaderFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    //************************************************************************************************************************************************
    public static String EXTRA_KEY = "com.drasavia.remixviral.extra.KEY";
    public static String EXTRA_PATH = "com.drasavia.remixviral.extra.PATH";
    public static String EXTRA_AUTOPLAY = "com.drasavia.remixviral.extra.AUTOPLAY";
    public static String EXTRA_AUTOPLAY_INTENT = "com.drasavia.remixviral.extra.AUTOPLAY_INTENT";
    public static String EXTRA_FROM_URI = "com.drasavia.remixviral.extra.FROM_URI";
    public static String EXTRA_TO_PATH = "com.drasavia.remixviral.extra.TO_PATH";
    /**
     * Carries CacheItem.State.name() in STATUS_CHANGE broadcasts, so receivers can restore the
     * state with CacheItem.State.valueOf.
     */
    public static String EXTRA_STATUS = "com.drasavia.remixviral.extra.STATUS";
    /**
     * Action names of the broadcasts this service sends through LocalBroadcastManager; they reach
     * only receivers registered with it in the same process.
     */
    public  static String BROADCAST_DOWNLOADING = "com.drasavia.remixviral.AudioCache.broadcast.DOWNLOADING";
    public  static String BROADCAST_DOWNLOADED = "com.drasavia.remixviral.AudioCache.broadcast.DOWNLOADED";
    public  static String BROADCAST_ALREADY_IN_CACHE = "com.drasavia.remixviral.AudioCache.broadcast.ALREADY_IN_CACHE";
    public  static String BROADCAST_STATUS_CHANGE = "com.drasavia.remixviral.AudioCache.broadcast.STATUS_CHANGE";
    // Loading and saving
    public static String EXTRA_ERROR_MESSAGE = "com.drasavia.remixviral.extra.ERROR_MESSAGE";
    public static String BROADCAST_ERROR = "com.drasavia.remixviral.AudioCache.broadcast.ERROR";
    public static String BROADCAST_CANCELLED = "com.drasavia.remixviral.AudioCache.broadcast.CANCELLED";
    public static String BROADCAST_LOADED = "com.drasavia.remixviral.AudioCache.broadcast.LOADED";
    public static String BROADCAST_SAVED = "com.drasavia.remixviral.AudioCache.broadcast.SAVED";
    public static String EXTRA_FILENAME = "com.drasavia.remixviral.extra.FILENAME";
    public static String EXTRA_FILE = "com.drasavia.remixviral.extra.FILE";
    //************************************************************************************************************************************************
    // Deleting
    private static String BROADCAST_DELETED = "com.drasavia.remixviral.AudioCache.broadcast.DELETED";
    /**
     * Every AudioCacheMap this service creates is built with this value as its first argument.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    //************************************************************************************************************************************************
    public static String ACTION_DOWNLOAD = "com.drasavia.remixviral.AudioCache.action.DOWNLOAD";
    public static String ACTION_DELETE = "com.drasavia.remixviral.AudioCache.action.DELETE";
    public static String EXTRA_OVERWRITE = "com.drasavia.remixviral.extra.OVERWRITE";
    public static String ACTION_SAVE_CACHE = "com.drasavia.remixviral.AudioCache.action.SAVE_CACHE";
    public static String ACTION_LOAD_CACHE = "com.drasavia.remixviral.AudioCache.action.LOAD_CACHE";
    public static String ACTION_START = "com.drasavia.remixviral.AudioCache.action.START";
    public static String ACTION_SET_ITEM = "com.drasavia.remixviral.AudioCache.action.SET_ITEM";

    /**
     * With SAVE_CACHE, true skips the save when hasUnsavedChanges() is false; when absent or false
     * the save goes ahead regardless.
     */
    public static String EXTRA_ONLY_IF_CHANGED = "com.drasavia.remixviral.extra.ONLY_IF_CHANGED";
    //************************************************************************************************************************************************
    private int foregroundCount;
    /**
     * Wall-clock time of the last change, set by cacheStatusListener and after loads and merges; a
     * save is due while it is later than lastSavedTime.
     */
    private long lastUpdateTime;
    /**
     * Assigned only from saveStartedTime when the matching SAVED arrives; it starts at 0, so any
     * recorded change makes hasUnsavedChanges() true.
     */
    private long lastSavedTime;
    /**
     * Taken in startSaver at the moment a save is launched.
     */
    private long saveStartedTime;
    /**
     * Name of the file the current map belongs to; empty means none chosen yet, which selectCache
     * handles by keeping the in-memory map for the first file selected.
     */
    private String currentFilename = "";
    /**
     * Name of the file being loaded, or empty; null until onCreate sets it, and startLoader
     * refuses to start the same name again while it is set.
     */
    private String loadingFilename;
    // For the progress notifications shown while foreground
    private NotificationManager notificationManager;
    /**
     * Created on first use by getNotificationBuilder and shared by every notification this service
     * posts.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the save in flight, or empty; startSaver will not relaunch the same name, and the
     * saver receiver matches results against it.
     */
    private String pendingSaveFilename;
    /**
     * A file to load once the pending save reports; the saver receiver starts it, and startLoader
     * clears it when that name starts loading.
     */
    private String queuedFilename = "";
    /**
     * Set in onCreate; every broadcast method and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    //************************************************************************************************************************************************
    // Key = filename
    private static Map<String, AudioCacheMap> cacheRegistry;
    //************************************************************************************************************************************************
    public static void putCache(String cacheFilename, AudioCacheMap cache) {
        // An empty or null filename is ignored, and a null map removes the entry. The
        // ConcurrentHashMap is created on the first put, and being static, the registry outlives
        // any one service instance in the process.
        if(cacheFilename!=null && cacheFilename.length()>0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cache != null)
                    cacheRegistry.put(cacheFilename, cache);
                else
                    cacheRegistry.remove(cacheFilename);
            }
        }
    }
    //************************************************************************************************************************************************
    public static AudioCacheMap getCache(String cacheFilename) {
        // Returns null for an empty or null name and before the first putCache.
        if(cacheFilename!=null && cacheFilename.length()>0 && cacheRegistry!=null)
            return cacheRegistry.get(cacheFilename);
        return null;
    }
    //************************************************************************************************************************************************
    private void switchCache(String cacheFilename, boolean putOldCache) {
        // A registry miss registers the map at once (a fresh, empty one unless putOldCache keeps
        // the current one) and starts loading the file. When LOADED arrives for this filename,
        // switchCache runs again, takes the map the registry then holds for it and merges this one in.
        AudioCacheMap newCache = getCache(cacheFilename);
        // If it's not in the registry, create a new one or load
        if(newCache==null) {
            // A fresh map is built unless putOldCache asks to keep the current one; with
            // putOldCache true the in-memory map itself is registered under the new name and keeps
            // its entries while the file loads.
            if(!putOldCache || cache==null)
                cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            putCache(cacheFilename, cache);
            // The loader starts after the map is registered; currentFilename is set below in the
            // same call, so when LOADED arrives the loader receiver sees this name as current.
            startLoader(cacheFilename);
        }
        // Load from existing
        else {
            // Rebinding both listeners makes whichever map the registry held report deletions and
            // status changes to this service.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            // If there's a previous cache that isn't this one, merge its contents
            if(putOldCache && cache!=null && newCache!=cache) {
                // The old map is merged into newCache, and newCache is the object kept as cache
                // below.
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set on both paths, so a later selectCache of this name returns early.
        currentFilename = cacheFilename;
    }
    //************************************************************************************************************************************************
    private static void markNotFound(Context context, String cacheFilename) {
        // Records the file as missing under the key "notfound_" plus the name, in private
        // preferences named after this class; apply() writes to disk asynchronously.
        // mergeAndDelete reads the flag back.
        if (cacheFilename != null && cacheFilename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFilename, true);
                    editor.apply();
                }
            }
        }
    }
    //************************************************************************************************************************************************
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Called by the map with the key, its file and whether the delete worked; a failure
        // becomes an error broadcast with the formatted unable_to_delete_file text, a success a
        // DELETED broadcast.
        @Override
        public void onDeleted(String key, String filename, boolean success) {
            // Send a notification that deletion failed
            if(!success)
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            // Broadcast a deletion
            else
                broadcastDeleted(key, filename);
        }
    };
    //************************************************************************************************************************************************
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State status) {
            // Every status change counts as an unsaved change, so the next saveCurrentCache or
            // ONLY_IF_CHANGED save writes the map. The change is then broadcast with the state
            // name and key, and passed on to statusListener when one is set.
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            if(statusListener!=null)
                statusListener.onStatusChanged(key, status);
        }
    };
    //************************************************************************************************************************************************
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Keys whose downloads this instance is tracking; kept null while empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Field initializers run in declaration order, so deleteListener, declared above, is already
     * set when this map is built; placing this line before it would hand the map a null listener.
     * The status listener is attached later, in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    //************************************************************************************************************************************************
    // AudioCache (Cache interface)
    //************************************************************************************************************************************************
    public void setProgress(String key, int percent) {
        // The item methods below share one pattern: each forwards to the current map and does
        // nothing, or returns an empty value, while cache is null.
        if(cache!=null)
            cache.setProgress(key, percent);
    }
    //************************************************************************************************************************************************
    public String getCacheDirectory() {
        if(cache!=null)
            return cache.getDirectory();
        return "";
    }
    //************************************************************************************************************************************************
    public void setItemFlag(String key, boolean flag) {
        if(cache!=null)
            cache.setCached(key, flag);
    }
    //************************************************************************************************************************************************
    public String getPartialPath(String key) {
        if(cache!=null)
            return cache.getPartialPath(key);
        return "";
    }
    //************************************************************************************************************************************************
    public String getCachedPath(String key) {
        if(cache!=null)
            return cache.getCachedPath(key);
        return "";
    }
    //************************************************************************************************************************************************
    @Override
    public boolean isCached(String key) {
        if(cache!=null)
            return cache.isCached(key);
        return false;
    }
    //************************************************************************************************************************************************
    public boolean hasItem(String key) {
        if(cache!=null)
            return cache.contains(key);
        return false;
    }
    //************************************************************************************************************************************************
    @Override
    public CacheItem getCacheItem(String key) {
        if(cache!=null)
            return cache.getItem(key);
        return CacheItem.empty();
    }
    //************************************************************************************************************************************************
    @Override
    public void setProgressAndStatus(String key, int percent, CacheItem.State status) {
        if(cache!=null)
            cache.setProgressAndStatus(key, percent, status);
    }
    //************************************************************************************************************************************************
    @Override
    public void setStatus(String key, CacheItem.State status) {
        if(cache!=null)
            cache.setStatus(key, status);
    }
    //************************************************************************************************************************************************
    public boolean download(String key, boolean alwaysDownload, boolean autoplay, PendingIntent autoplayIntent) {
        // If we know this item is already pending, assume we're downloading it and return
        if(isPending(key))
            return true;

        // Is it already in the cache?
        if (cache != null && key!=null && key.length()>0) {
            // Check on disk
            if (!alwaysDownload && cache.isCached(key)) {
                // A map entry marked cached counts only if its file still exists; a missing file
                // falls through to a fresh download.
                String filename = cache.getCachedPath(key);
                if (new File(filename).exists()) {
                    // READY plus ALREADY_IN_CACHE tell listeners the file can be used at once, and
                    // true is returned without touching foregroundCount.
                    cache.setStatus(key, CacheItem.State.READY);
                    broadcastAlreadyInCache(key, filename);
                    return true;
                }
            }

            // With no network the method returns false and leaves the item's status as it was; a
            // null or empty key also ends at false.
            if (NetworkUtils.isAvailable()) {
                cache.setStatus(key, CacheItem.State.QUEUED);
                // mkdirs() creates the target directory before the download starts; its result is
                // not checked.
                File mediaDirectory = new File(cache.getDirectory());
                mediaDirectory.mkdirs();
                // The temporary name from the map is stored back on the item before the downloader
                // starts.
                String temporaryFilename = cache.getTemporaryFilename(key);
                cache.setTemporaryFilename(key, temporaryFilename);

                // Launch the download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                // The downloader is given the final cached path, not the temporary name stored
                // above.
                intent.putExtra(EXTRA_TO_PATH, cache.getCachedPath(key));
                intent.putExtra("com.drasavia.remixviral.extra.ACCEPT_HEADER", "audio/*");
                // Launch the intent to play?
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Lets FileDownloaderReceiver tell events for the current file from those for a
                // file selected away from since, which it hands to AudioCacheUpdater.
                intent.putExtra("com.drasavia.remixviral.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.drasavia.remixviral.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent!=null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader is asked not to overwrite, whatever alwaysDownload was.
                intent.putExtra(EXTRA_OVERWRITE, false);
                // Start the download in the foreground so the user knows something is happening
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.drasavia.remixviral.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // true reports that the download was launched, not that it succeeded.
                addPendingDownload(key);
                return true;
            }
        }

        return false;
    }
    //************************************************************************************************************************************************
    private void addPendingDownload(String key) {
        if(pendingDownloads==null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }
    //************************************************************************************************************************************************
    @Override
    public boolean queueDownload(String key) {
        // Queues without forcing a new download and without autoplay; returns whatever download()
        // returns.
        return download(key, false, false, null);
    }
    //************************************************************************************************************************************************
    final boolean isPending(String key) {
        // False for a null key and while no downloads are tracked.
        return pendingDownloads!=null && key!=null && pendingDownloads.contains(key);
    }
    //************************************************************************************************************************************************
    public void cancelDownload(String key) {
        // Only a QUEUED or DOWNLOADING item gets a cancel request. Nothing local changes here; the
        // status, pending set and count are updated by FileDownloaderReceiver when a CANCELLED
        // event arrives.
        if(cache!=null && key!=null && key.length()>0) {
            CacheItem.State status = cache.getStatus(key);
            if(status==CacheItem.State.QUEUED || status==CacheItem.State.DOWNLOADING) {
                // Cancel the download
                Intent intent = new Intent("com.drasavia.remixviral.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra("com.drasavia.remixviral.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.drasavia.remixviral.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }
    //************************************************************************************************************************************************
    @Override
    public boolean deleteCachedFile(final String key) {
        // Only items in the cache can be deleted
        if(cache!=null && key!=null && key.length()>0 && NetworkUtils.isAvailable() && cache.isCached(key)) {
            // The guard also requires NetworkUtils.isAvailable() and a cached item; otherwise
            // false is returned and nothing changes.
            final String filename = cache.getCachedPath(key);
            if (filename != null && filename.length() > 0) {
                if(new File(filename).exists()) {
                    // The delete runs as a FileDeleteTask; its listener clears the cached flag and
                    // sets READY only on success, and otherwise broadcasts the
                    // unable_to_delete_file message.
                    new FileDeleteTask(new FileDeleteTask.DeleteTaskListener() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                cache.setCached(key, false);
                                cache.setStatus(key, CacheItem.State.READY);
                                broadcastDeleted(key, filename);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    }).execute(filename);
                }
                else {
                    // A file already gone from disk just resets the entry, with no DELETED
                    // broadcast.
                    cache.setCached(key, false);
                    cache.setStatus(key, CacheItem.State.READY);
                }
            }
            // true means the request was accepted, including when the path was empty and nothing
            // was done.
            return true;
        }
        return false;
    }
    //************************************************************************************************************************************************
    @Override
    public void selectCache(String cacheFilename) {
        // cacheFilename must not be null, and an empty name is ignored.
        if(cacheFilename.length()>0) {
            // If we're swapping out an existing cache (and it's not the same cache) then save the current one before switching caches.
            if (cache != null) {
                // Selecting the current file again does nothing, so its map is neither saved nor
                // reloaded.
                if(cacheFilename.equals(currentFilename))
                    return;
                // No current cache file yet: keep what's in memory and merge it into the selected one
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // With no current file yet, the in-memory map is not saved anywhere;
                    // switchCache keeps it and combines it with the selected file's map.
                    switchCache(cacheFilename, true);
                    return;
                }
                // The outgoing map is registered under its own name before being saved, so
                // switching back later finds it with getCache and skips the loader. Example: A to
                // B registers and saves A, then switches to B's registered map or a fresh one that
                // loads; going back to A reuses A's map.
                putCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            // Switch immediately
            switchCache(cacheFilename, false);
        }
    }
    //************************************************************************************************************************************************
    public void mergeAndDelete(String cacheFilename) {
        // cacheFilename must not be null. The file is loaded with MERGE_AND_DELETE set, so
        // AudioCacheLoaderReceiver merges it into the current map and deletes it; a name marked
        // not found in preferences, or the current file itself, is skipped.
        if(cacheFilename.length()>0) {
            boolean notFound = false;
            final SharedPreferences sharedPreferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(sharedPreferences!=null)
                notFound = sharedPreferences.getBoolean("notfound_" + cacheFilename, false);
            // No need to merge marked-not-found files
            if(!notFound) {
                // If this is not the current cache file, load it into memory
                if (!cacheFilename.equals(currentFilename)) {
                    // Start the loading. The loader receiver merges and deletes what's loaded.
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, cacheFilename);
                    // Tell the service we're going to merge and delete what's loaded
                    intent.putExtra("com.drasavia.remixviral.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }
    //************************************************************************************************************************************************
    // Loading broadcast
    //************************************************************************************************************************************************
    void broadcastLoaded(String filename) {
        // Sent after a load for the current file and after a successful merge, with the filename
        // that was read.
        Intent i = new Intent();
        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }
    //************************************************************************************************************************************************
    private boolean mergeLoadedCache(String filenameToMerge) {
        // Refuses an empty name or the current file, since the steps below delete the merged file,
        // which would then be the current one.
        if(filenameToMerge!=null && filenameToMerge.length()>0 && !filenameToMerge.equals(currentFilename)) {
            // The loaded map has to be in the registry under that name; without it false is
            // returned and nothing is deleted or marked.
            AudioCacheMap tempCache = getCache(filenameToMerge);
            if(tempCache!=null) {
                if(tempCache!=null) {
                    tempCache.deleteListener = deleteListener;
                    tempCache.statusListener = cacheStatusListener;
                    // Merge the current cache into the loaded one, which then becomes the current cache
                    if(tempCache!=cache && cache!=null) {
                        // The current map is merged into the loaded one, which then takes over as
                        // cache and is registered under currentFilename; with an empty
                        // currentFilename putCache ignores the name, so no registry entry is made
                        // for it.
                        tempCache.merge(cache);
                    }
                    cache = tempCache;
                    putCache(currentFilename, cache);
                }

                // Delete the merged file
                File oldFile = getFileStreamPath(filenameToMerge);
                String srcFile = oldFile.getAbsolutePath();
                if(oldFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteTaskListener() {
                        @Override
                        public void onComplete(final boolean success) {
                            // Nothing to report once the merged file is deleted
                        }
                    });
                    deleteTask.execute(srcFile);
                }
                // Mark this in the preferences so the merge is not tried again
                markNotFound(this, filenameToMerge);
                // The merged file is marked not found and dropped from the registry, so
                // mergeAndDelete skips it later and getCache no longer returns the merged map
                // under the old name.
                if(filenameToMerge!=null && filenameToMerge.length()>0 && cacheRegistry!=null)
                    cacheRegistry.remove(filenameToMerge);
                return true;
            }
        }
        return false;
    }
    //************************************************************************************************************************************************
    private void startForegroundNotification(Notification notification) {
        // Count foreground requests so the notification is only removed once all of them have finished
        foregroundCount++;
        // Every call counts as one foreground request. download() makes one for each
        // downloader that it starts.
        startForeground(R.id.audio_download_notification, notification);
    }
    //************************************************************************************************************************************************
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once with channel id "audio_cache", which onCreate creates on Android O and later.
        // Because the builder is shared, text and progress set for one notification stay until
        // overwritten; download() resets only the text.
        if(notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
    //************************************************************************************************************************************************
    // Download event broadcasts
    //************************************************************************************************************************************************
    void broadcastDownloading(String url, String filename) {
        // The download broadcasts pass the key as EXTRA_FROM_URI and the path as EXTRA_TO_PATH,
        // the same extra names FileDownloader events carry.
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, url);
        i.putExtra(EXTRA_TO_PATH, filename);
        localBroadcastManager.sendBroadcast(i);
    }
    //************************************************************************************************************************************************
    void broadcastDownloaded(String url, String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, url);
        i.putExtra(EXTRA_TO_PATH, filename);
        localBroadcastManager.sendBroadcast(i);
    }
    //************************************************************************************************************************************************
    private void broadcastAlreadyInCache(String url, String filename) {
        // Sent by download() when the file is already on disk, in place of starting a downloader.
        Intent i = new Intent();
        i.setAction(BROADCAST_ALREADY_IN_CACHE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, url);
        i.putExtra(EXTRA_TO_PATH, filename);
        localBroadcastManager.sendBroadcast(i);
    }
    //************************************************************************************************************************************************
    void broadcastCancelled(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, cacheFilename);
        localBroadcastManager.sendBroadcast(intent);
    }
    //************************************************************************************************************************************************
    void broadcastErrorMessage(String file, String errorMessage) {
        // Both error broadcasts use BROADCAST_ERROR; this one carries a message and the key, while
        // broadcastError below sends an empty EXTRA_FILE and no message.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }
    //************************************************************************************************************************************************
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }
    //************************************************************************************************************************************************
    void broadcastDeleted(String file, String filename) {
        Intent intent = new Intent();
        // BROADCAST_DELETED is private, so receivers outside this class need the literal action
        // string to listen for it.
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, file);
        intent.putExtra(EXTRA_TO_PATH, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    //************************************************************************************************************************************************
    private void saveCurrentCache() {
        // Saves the current file only when hasUnsavedChanges() is true; startSaver also declines
        // when currentFilename is empty or a save for that file is already pending.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }
    //************************************************************************************************************************************************
    // Saving
    //************************************************************************************************************************************************
    private boolean hasUnsavedChanges() {
        // Example: a change at 1000 and a save started at 1200 that reports SAVED set
        // lastSavedTime to 1200, giving false; a change at 1300 makes it true again. Both times
        // come from System.currentTimeMillis().
        return lastUpdateTime>lastSavedTime;
    }
    //************************************************************************************************************************************************
    void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }
    //************************************************************************************************************************************************
    private void saveCache(String cacheFilename) {
        // This will only apply the save if it's not already pending
        startSaver(cacheFilename, cache);
    }
    //************************************************************************************************************************************************
    private void startSaver(String cacheFilename, AudioCacheMap cache) {
        // A save for the name already in flight is skipped, but a different name replaces
        // pendingSaveFilename, after which the saver receiver drops reports for the earlier save.
        if(cacheFilename!=null && cacheFilename.length()>0 && cache!=null && !cacheFilename.equals(pendingSaveFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the filename before the saver starts, since the intent
            // carries only the name.
            putCache(cacheFilename, cache);
            intent.putExtra(EXTRA_FILENAME, cacheFilename);
            pendingSaveFilename = cacheFilename;
            // Taken at launch rather than at completion, so changes made while the saver runs are
            // newer than lastSavedTime once SAVED arrives.
            saveStartedTime = System.currentTimeMillis();
            // Started as a foreground service, so on Android O and later the saver must call
            // startForeground soon after starting.
            ContextCompat.startForegroundService(this, intent);
        }
    }
    //************************************************************************************************************************************************
    // Loading
    //************************************************************************************************************************************************
    final void startLoader(String cacheFilename) {
        // A load for the name already loading is skipped; loadingFilename is set before
        // startService, so a repeat call in the meantime is caught.
        if(cacheFilename!=null && cacheFilename.length()>0 && !cacheFilename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, cacheFilename);
            loadingFilename = cacheFilename;
            startService(intent);
            // If this is the queued file, it is loading now, so forget it
            if(cacheFilename.equals(queuedFilename))
                queuedFilename = "";
        }
    }
    //************************************************************************************************************************************************
    //************************************************************************************************************************************************
    // Receivers
    //************************************************************************************************************************************************
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Null until onCreate creates and registers them; onDestroy unregisters each and resets it to
     * null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    //************************************************************************************************************************************************
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent carrying an action. Every branch returns START_NOT_STICKY, so
        // after the process is killed the service is not recreated just to receive a null intent.
        String action = intent.getAction();
        if(action.equals(ACTION_START)) {
            return Service.START_NOT_STICKY;
        }
        else if(action.equals(ACTION_SAVE_CACHE)) {
            // Get the cache name to save now
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Get the current cache name if none exists in the extra
            if((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0)
                filename = currentFilename;
            // Save ONLY if there are updates, OR no "ONLY_IF_CHANGED" criteria exists
            if(intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) && !hasUnsavedChanges()) {
                // With ONLY_IF_CHANGED and nothing changed, the save is skipped.
                return Service.START_NOT_STICKY;
            }
            // An empty name, with no current file to fall back on, makes startSaver do nothing.
            saveCache(filename);
            return Service.START_NOT_STICKY;
        }
        else if(action.equals(ACTION_LOAD_CACHE)) {
            // Get the cache name to load
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Get the current cache name if none exists
            if((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0)
                filename = currentFilename;
            // Same fallback as for saving; startLoader ignores an empty name and one already
            // loading.
            startLoader(filename);
            return Service.START_NOT_STICKY;
        }
        else if(action.equals(ACTION_SET_ITEM)) {
            return Service.START_NOT_STICKY;
        }
        else if(action.equals(ACTION_DOWNLOAD)) {
            // EXTRA_OVERWRITE in the request becomes download()'s alwaysDownload, forcing a new
            // download even when the file is on disk.
            download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.<PendingIntent>getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            return Service.START_NOT_STICKY;
        }
        else if(action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
            return Service.START_NOT_STICKY;
        }
        return Service.START_NOT_STICKY;
    }
    //************************************************************************************************************************************************
    //************************************************************************************************************************************************
    // Service
    //************************************************************************************************************************************************
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service instance.
        return new ServiceBinder<>(this);
    }
    //************************************************************************************************************************************************
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }
    //************************************************************************************************************************************************
    @Override
    public void onCreate() {
        // localBroadcastManager is fetched first because the receiver registrations below and
        // every broadcast method depend on it.
        super.onCreate();

        // Get a reference to the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up priorities on notifications
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist on Android O and later before notifications built with id
        // "audio_cache" can show; low importance, no lights, vibration or badge, and hiding on the
        // lock screen keep download progress unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replace a missing or empty cache
        if(cache==null || cache==AudioCacheMap.EMPTY) {
            // A missing map or the shared AudioCacheMap.EMPTY instance is replaced with a new map,
            // so the status listener below is never attached to the shared instance.
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Attaching the listener here makes status changes bump lastUpdateTime and go out as
        // STATUS_CHANGE broadcasts.
        cache.statusListener = cacheStatusListener;

        // Listen for downloader events
        if(downloaderReceiver==null) {
            // The filter lists the five FileDownloader actions the receiver handles, so it is
            // woken for no others.
            IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.drasavia.remixviral.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction("com.drasavia.remixviral.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderIntentFilter.addAction("com.drasavia.remixviral.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntentFilter.addAction("com.drasavia.remixviral.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction("com.drasavia.remixviral.FileDownloader.broadcast.ERROR");
            fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver!=null)
                localBroadcastManager.registerReceiver(downloaderReceiver, fileDownloaderIntentFilter);
        }

        // Listen for saves
        if(saverReceiver==null) {
            IntentFilter audioCacheSaverIntentFilter = new IntentFilter("com.drasavia.remixviral.AudioCacheSaver.broadcast.SAVED");
            audioCacheSaverIntentFilter.addAction("com.drasavia.remixviral.AudioCacheSaver.broadcast.CANCELLED");
            audioCacheSaverIntentFilter.addAction("com.drasavia.remixviral.AudioCacheSaver.broadcast.ERROR");
            audioCacheSaverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver, audioCacheSaverIntentFilter);
                // Reset on registration so no save is taken to be in flight when the receiver
                // starts listening.
                pendingSaveFilename = "";
            }
        }

        // Listen for loads
        if(loaderReceiver==null) {
            IntentFilter audioCacheLoaderIntentFilter = new IntentFilter("com.drasavia.remixviral.AudioCacheLoader.broadcast.LOADED");
            audioCacheLoaderIntentFilter.addAction("com.drasavia.remixviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            audioCacheLoaderIntentFilter.addAction("com.drasavia.remixviral.AudioCacheLoader.broadcast.CANCELLED");
            audioCacheLoaderIntentFilter.addAction("com.drasavia.remixviral.AudioCacheLoader.broadcast.ERROR");
            audioCacheLoaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver, audioCacheLoaderIntentFilter);
                // Reset on registration so startLoader accepts any filename from the start.
                loadingFilename = "";
            }
        }

        // Listen for updater results
        if(updaterReceiver==null) {
            IntentFilter audioCacheUpdaterIntentFilter = new IntentFilter("com.drasavia.remixviral.AudioCacheUpdater.broadcast.SAVED");
            audioCacheUpdaterIntentFilter.addAction("com.drasavia.remixviral.AudioCacheUpdater.broadcast.CANCELLED");
            audioCacheUpdaterIntentFilter.addAction("com.drasavia.remixviral.AudioCacheUpdater.broadcast.ERROR");
            audioCacheUpdaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver!=null)
                localBroadcastManager.registerReceiver(updaterReceiver, audioCacheUpdaterIntentFilter);
        }
    }
    //************************************************************************************************************************************************
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no downloader, saver, loader or updater report
        // changes state while the service shuts down; the reply to the save started below is
        // therefore not received here.
        if(downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if(loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must come before cache is nulled, since startSaver registers this map under
        // currentFilename, leaving it in the static registry after the service is gone.
        saveCurrentCache();

        if(cache!=null) {
            // Detaching the listeners stops the map, which may stay in the static registry, from
            // calling back into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }
    //************************************************************************************************************************************************
    @Override
    public void onLowMemory() {
        // No memory is released here; the current map and the static registry stay as they are.
        super.onLowMemory();
    }
    //************************************************************************************************************************************************
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Nothing is saved or cancelled here when the task is removed; only the framework's
        // handling runs.
        super.onTaskRemoved(rootIntent);
    }
    }
