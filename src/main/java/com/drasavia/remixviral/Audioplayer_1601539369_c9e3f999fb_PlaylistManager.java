package com.drasavia.remixviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.drasavia.remixviral.PlaylistStatus.*;

/**
 * Responsible for the creation, saving and retrieval of Playlist instances.
 */
public class Audioplayer_1601539369_c9e3f999fb_PlaylistManager extends IntentService {

    /**
     * Broadcasts are used by the client to be notified of the completion of some operations.
     */
    static class Broadcast {
        /** Action used with the Intent object when broadcasting that the requested Playlist
         * instance has been expanded.
         */
        public static final String PLAYLIST_EXPANDED =
                "com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        /** Action used with the Intent object when broadcasting that the requested Playlist
         * instance has been loaded.
         */
        public static final String PLAYLIST_LOADED =
                "com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb.PlaylistManager.broadcast.PLAYLIST_LOADED";

        /** Action used with the Intent object when broadcasting that the requested Playlist
         * instance has not been loaded.
         */
        public static final String PLAYLIST_NOT_LOADED =
                "com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        /** Action used with the Intent object when broadcasting that the requested Playlist
         * instance has been saved.
         */
        public static final String PLAYLIST_SAVED =
                "com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb.PlaylistManager.broadcast.PLAYLIST_SAVED";
        /**
         * Sent by broadcastError when an operation fails or is cancelled. It always carries the
         * STATUS extra, and carries FILENAME and PLAYLIST_ID only when they are not null.
         */
        public final static String ERROR =
                "com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb.PlaylistManager.broadcast.ERROR";
    }

    /**
     * Keys of the Intent extras used with the actions and broadcast messages of the service.
     */
    static class Extra {
        /**
         * Key for the status extra. The extra value is the name of the PlaylistStatus
         * value describing the outcome of the operation.
         */
        protected static final String STATUS = "com.drasavia.remixviral.PlaylistManager.extra.STATUS";

        /**
         * Key for the file name extra. The extra value is the file name of the Playlist.
         */
        protected static final String FILENAME = "com.drasavia.remixviral.PlaylistManager.extra.FILENAME";

        /**
         * Key for the playlist identifier extra. The extra value is the identifier of the
         * Playlist under operation. See broadcastPlaylistExpanded() for an example of its use.
         */
        protected static final String PLAYLIST_ID = "com.drasavia.remixviral.PlaylistManager.extra.PLAYLIST_ID";

        /**
         * Resource ids of four string arrays that the expand action reads in parallel. A missing
         * extra reads as 0, which getStringArray cannot resolve, so an expand request must supply
         * all four.
         */
        protected static final String FILES_RES_ID = "com.drasavia.remixviral.PlaylistManager.extra.FILES_RES_ID";
        protected static final String TITLES_RES_ID = "com.drasavia.remixviral.PlaylistManager.extra.TITLES_RES_ID";
        protected static final String DESCRIPTIONS_RES_ID =
                "com.drasavia.remixviral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        protected static final String TRACK_TYPES_RES_ID =
                "com.drasavia.remixviral.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        /**
         * Honoured only when the FILENAME extra is not empty. The save then runs on the worker
         * thread right after the expanded broadcast.
         */
        protected static final String SAVE_AFTER_EXPANDING =
                "com.drasavia.remixviral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /** Key for the prefix of any PlaylistManager preferences.
     *
     * @return The key prefix for any preference value of the PlaylistManager.
     */
    public static String getKeyPrefix() {
        // The same text as PREFS_NAME followed by a dot, so keys built from it share that name as
        // their start.
        return "com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb.PlaylistManager.";
    }

    /**
     * Creates the Intent that makes the service load a Playlist that has been saved in a
     * physical file, regardless of the age of the file.
     * The result of this operation is broadcast with an Intent that contains the
     * identifier of the Playlist instance that was loaded in memory.
     *
     * @param context         Used to start the IntentService.
     * @param filename        Identifies a Playlist that has been saved in a physical file.
     * @return                The Intent that must be used to call this service.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        // An explicit component intent, so it reaches this service directly and is handled by
        // onHandleIntent with the LOAD action.
        final Intent result = new Intent(LOAD_ACTION, null, context, Audioplayer_1601539369_c9e3f999fb_PlaylistManager.class);
        result.putExtra(Extra.FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist. Without this extra the one-day
        // default applies and an older file would come back STALE.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Getter for the status of the most recent operation initiated by this service.
     *
     * @param context The context to use to access the SharedPreferences that stores the status.
     * @return                Describes the result of the most recent operation.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when nothing has been stored yet, for example before the service has ever
        // handled a request.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
            // The value is written by putStatus as status.name(), so valueOf maps it back. A
            // stored string that is not a constant name makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Determines whether the service is expanding the current Playlist instance in the
     * background.
     *
     * @param context Required to access the status informations.
     * @return True if a background operation is in progress to expand
     * the current Playlist instance. False otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so the result stays true until the service writes a
        // different status.
        return readStatus(context) == EXPANDING;
    }

    /**
     * Determines whether the service is loading or expanding a playlist instance in the
     * background.
     *
     * @param context Required to access the status informations.
     * @return True if the most recent status is loading or expanding. False otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as well, so callers treat an expansion as a load in progress.
        return status == LOADING || status == EXPANDING;
    }

    /**
     * Determines whether the service is saving or expanding the current Playlist instance in the
     * background.
     *
     * @param context Required to access the status informations.
     * @return True if the most recent status is saving or expanding. False otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as well, because an expand request with SAVE_AFTER_EXPANDING goes on
        // into savePlaylist.
        return status == PlaylistStatus.SAVING || status == EXPANDING;
    }

    /**
     *  Current Playlist instance, shared among the clients of the service.
     */
    private static Playlist currentPlaylist = null;

    /**
     * LOAD, EXPAND and SAVE are matched in onHandleIntent. CANCEL takes effect in onStartCommand,
     * because the worker thread runs only one intent at a time.
     */
    static final String EXPAND_ACTION =
            "com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb.PlaylistManager.action.EXPAND";
    static final String SAVE_ACTION =
            "com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb.PlaylistManager.action.SAVE";
    static final String LOAD_ACTION =
            "com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb.PlaylistManager.action.LOAD";
    static final String CANCEL_ACTION =
            "com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb.PlaylistManager.action.CANCEL";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.drasavia.remixviral.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day. The product fits in an int. It is
     * used when a load intent has no max age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Name of the SharedPreferences that store the status.
     */
    private static final String PREFS_NAME =
            "com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb.PlaylistManager";

    /**
     * Current status of the most recent operation.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /** The key used to store the status in the SharedPreferences.
     *
     */
    private static final String PREFKEY_STATUS = "STATUS";

    /**
     * Sends broadcast messages to any client interested in the outcome of the operation.
     */
    private LocalBroadcastManager broadcaster;

    /**
     *  Expands a Playlist instance asynchronously.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Playlist storage used to read and save Playlist instances.
     */
    private volatile Playlist.PlaylistStorage storage;

    /**
     * Determines if the operation has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1601539369_c9e3f999fb_PlaylistManager() {
        super(Audioplayer_1601539369_c9e3f999fb_PlaylistManager.class.getSimpleName());
    }

    /**
     * Loads a Playlist instance from a physical file.
     *
     * @param filename    The name of a file that stores a Playlist instance.
     * @param maxAgeMillis Maximum age of the file in milliseconds. When the file age is more than this value
     *                    the load operation does not take place and the status becomes
     *                    PlaylistStatus.STALE. If <code>maxAgeMillis</code> is not greater than zero,
     *                    then this function always attempts to load the playlist.
     * @return            The new Playlist instance. Null in case of errors or premature
     * cancellation of the operation.
     * @see Playlist.PlaylistStorage
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Null is returned for a cancelled, failed, stale, missing or unreadable file. The status
        // set here records which case happened.
        Playlist result = null;
        // Kept in a field so that onStartCommand and onDestroy can mark an in-progress load as
        // cancelled.
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // The clock is read before opening, so time spent in open() does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                storage.open(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    // no point proceeding because the load ended prematurely
                    if (storage.hasFailed()) {
                        setStatus(ERROR_LOADING);
                    }
                    return result;
                } else {
                    // Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms
                    // before now, the age exceeds the limit and the result is STALE.
                    final long fileAgeMillis =  now - storage.timestampMillis;
                    // A negative age means the timestamp lies after now. While the check is on,
                    // such a file is also treated as stale.
                    if (maxAgeMillis > 0
                            && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(STALE);
                        return result;
                    } else {
                        result = storage.read(this);
                    }
                }
                setStatus(FRESH);
                // AudioService is told before onHandleIntent broadcasts the load and makes the
                // playlist current.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // This must come before the IOException catch, because FileNotFoundException is a
                // subclass and would otherwise be caught as a general load error.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Sets the current Playlist instance, on which the expand and save actions operate.
     *
     * @param playlist New value for the current Playlist instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // No locking is used. The worker thread reads this field when it handles EXPAND or SAVE,
        // so the value present at that moment is used, not the value present when the request was
        // sent.
        Audioplayer_1601539369_c9e3f999fb_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Attempts to save a Playlist instance.
     *
     * @param filename File name of the file that shall store the Playlist.
     * @param playlist Playlist instance to be stored.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty file name, skips the write and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage != null) {
                try {
                    storage.write(this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here keeps a successful save from falling through to the error
                    // path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the latest known status and the corresponding stored status value.
     *
     * @param status New status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field supplies the STATUS extra of broadcasts. The preference copy serves the static
        // readers such as readStatus.
        this.status = status;
        putStatus(PREFKEY_STATUS, status);
    }

    /**
     * Sends a broadcast message to all clients that are interested in
     * the effect of this operation. The action is Broadcast.PLAYLIST_SAVED
     * and the extra is the name of the saved file.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Broadcast.PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Extra.FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Stores a status value in the SharedPreferences of the service.
     * @param key   The key such as PREFKEY_STATUS.
     * @param status    The value to associate to the key.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * Sends a broadcast message to the clients interested in receiving notification that
     * an operation failed or was cancelled.
     *
     * @param filename        Name of the file that was or must be read or saved.
     *                        Ignored if null.
     * @param playlistId   Id of the playlist that was read or must be saved.
     *                        Ignored if null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Broadcast.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever setStatus recorded last, so every caller sets the status before
        // broadcasting.
        broadcastIntent.putExtra(Extra.STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Extra.FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Prepares the object that is used to send broadcast messages from this service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this field, so it must be set before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the pending storage and expansion work.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left running so the file is not cut off mid-write. Loads and
        // expansions are cancelled.
        if (status != SAVING
                && storage != null
                && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Performs the work requested by the Intent object.
     *
     * @param intent Describes the work to perform and provides the required parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // Set before the load starts, so isLoading reports true for the whole operation.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(Extra.FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation flag takes precedence over a loaded playlist, which is then
                    // neither broadcast nor made current.
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The load was not cancelled but the file could not be loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason recorded by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(Extra.STATUS, status.name());
                        broadcastIntent.putExtra(Extra.FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty file name is reported as a load error without touching
                    // storage.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(EXPANDING);
                // A local copy, so a concurrent setCurrentPlaylist cannot swap the source partway
                // through the expansion.
                final Playlist source = currentPlaylist;
                Playlist result = null;
                if (source != null) {
                    final String sourcePlaylistId = source.id;
                    final int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Extra.FILENAME);
                    // False when the flag is absent or the file name is empty. A null name still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean persist = !"".equals(filename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so that a cancel arriving through onStartCommand or
                            // onDestroy can reach the running expansion.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] filesValues = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.genre = source.genre;
                                expander.artwork = source.artwork;
                                // The four arrays are passed in matching order, so entries at the
                                // same index describe the same track.
                                result = expander.addTracks(filesValues, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a build that was cancelled is
                    // not published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (result != null) {
                        // Order matters here. The status is set first, then AudioService is told
                        // about the result, then the broadcast makes it current, and only
                        // then is it saved.
                        setStatus(EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        broadcastPlaylistExpanded(result);
                        if (persist) {
                            savePlaylist(result, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(ERROR_EXPANDING);
                    // No file name or playlist id exists to report when there is no current
                    // playlist.
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(SAVING);
                // Saves whatever playlist is current when this intent reaches the worker thread.
                savePlaylist(currentPlaylist, intent.getStringExtra(Extra.FILENAME));
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Handles the CANCEL_ACTION by interrupting the pending work and stopping the service,
     * then uses the standard onStartCommand to queue the Intent.
     *
     * @param intent Describes the action that the service must execute.
     * @param flags Flags used to control the service start.
     * @param startId A start ID that is unique for every call to this method to start the service.
     * @return An integer constant.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy with an
        // earlier intent.
        if (intent != null) {
            if (CANCEL_ACTION.equals(intent.getAction())) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends a broadcast message to all clients that are interested in
     * the effect of this operation. The action is Broadcast.PLAYLIST_LOADED
     * and the extras are the file name and the identifier of the Playlist instance that was loaded.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Broadcast.PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before sending, so receivers that call getCurrentPlaylist see the
            // loaded instance.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(Extra.FILENAME, filename);
            broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sends a broadcast message to all clients that are interested in
     * the effect of this operation. The action is Broadcast.PLAYLIST_EXPANDED
     * and the extra is the identifier of the Playlist instance that was expanded.
     */
    private void broadcastPlaylistExpanded(final Playlist result) {
        if (result != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before sending, so receivers that call getCurrentPlaylist see the
            // expanded instance.
            currentPlaylist = result;
            broadcastIntent.putExtra(Extra.PLAYLIST_ID, result.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }
}
