/*
 * Parameterized Robolectric tests run the same load, save, expand, cancel and status scenarios
 * against two playlist manager classes. Each manager comes with a 17-entry array holding its own
 * action, broadcast and extra names, and the int constants index into that array. The call helper
 * uses reflection to reach each manager's static methods and the onHandleIntent method of a
 * created service instance. The run helper starts an intent, takes it back from the shadow
 * application, runs it synchronously and then idles the main looper, so that local broadcasts
 * reach a receiver that records them in heard. The expect helper then checks the last broadcast
 * and the stored status, and setUp clears the static current playlist so no test inherits it.
 */
package com.drasavia.remixviral;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb_PlaylistManager.Broadcast;
import com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb_PlaylistManager.Extra;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.drasavia.remixviral.Audioplayer_1601539367_8dc4360f10_PlaylistManager.*;
import static com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb_PlaylistManager.CANCEL_ACTION;
import static com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb_PlaylistManager.EXPAND_ACTION;
import static com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb_PlaylistManager.LOAD_ACTION;
import static com.drasavia.remixviral.Audioplayer_1601539369_c9e3f999fb_PlaylistManager.SAVE_ACTION;
import static com.drasavia.remixviral.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The playlist managers' jobs, run for each of the two managers by its own names. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    // Indexes into the names of a manager.
    private static final int LOAD = 0, EXPAND = 1, SAVE = 2, CANCEL = 3, LOADED = 4, NOT_LOADED = 5, EXPANDED_ = 6,
            SAVED_ = 7, ERROR = 8, FILE = 9, STATUS = 10, ID = 11, FILES = 12, TITLES = 13, DESCRIPTIONS = 14,
            TYPES = 15, SAVE_AFTER = 16;

    /**
     * Names each run after the manager class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Both arrays must keep the order of the index constants. A swapped entry would make a
        // test send or expect the wrong name.
        return Arrays.asList(new Object[]{Audioplayer_1601539369_c9e3f999fb_PlaylistManager.class, new String[]{
                LOAD_ACTION, EXPAND_ACTION, SAVE_ACTION, CANCEL_ACTION, Broadcast.PLAYLIST_LOADED,
                Broadcast.PLAYLIST_NOT_LOADED, Broadcast.PLAYLIST_EXPANDED, Broadcast.PLAYLIST_SAVED, Broadcast.ERROR,
                Extra.FILENAME, Extra.STATUS, Extra.PLAYLIST_ID, Extra.FILES_RES_ID, Extra.TITLES_RES_ID,
                Extra.DESCRIPTIONS_RES_ID, Extra.TRACK_TYPES_RES_ID, Extra.SAVE_AFTER_EXPANDING}},
            new Object[]{Audioplayer_1601539367_8dc4360f10_PlaylistManager.class, new String[]{
                PM_ACTION_LOAD, PM_ACTION_EXPAND, PM_ACTION_SAVE, PM_ACTION_CANCEL, PM_BROADCAST_PLAYLIST_LOADED,
                PM_BROADCAST_PLAYLIST_NOT_LOADED, PM_BROADCAST_PLAYLIST_EXPANDED, PM_BROADCAST_PLAYLIST_SAVED,
                PM_BROADCAST_ERROR, PM_EXTRA_FILENAME, PM_EXTRA_STATUS, PM_EXTRA_PLAYLIST_ID, PM_EXTRA_FILES_RES_ID,
                PM_EXTRA_TITLES_RES_ID, PM_EXTRA_DESCRIPTIONS_RES_ID, PM_EXTRA_TRACK_TYPES_RES_ID,
                PM_EXTRA_SAVE_AFTER_EXPANDING}});
    }

    private final Class<?> cls;
    private final String[] n;
    /**
     * Every broadcast received, in arrival order. The expect helper reads the last one, and
     * expandsCurrentPlaylist also reads the one before it.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private Application app;
    /**
     * Held as an Object because the two manager classes share no type used here. It is only
     * reached through the call helper.
     */
    private Object service;

    public PlaylistManagerTest(Class<?> cls, String[] names) {
        this.cls = cls;
        this.n = names;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        // Intents without categories match this filter anyway. Adding the default category lets
        // broadcasts that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LOADED through ERROR are the contiguous indexes 4 to 8, which are exactly the five
        // broadcast names.
        for (int i = LOADED; i <= ERROR; i++) {
            filter.addAction(n[i]);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // asSubclass throws ClassCastException at once if a parameter class is not a Service.
        service = Robolectric.buildService(cls.asSubclass(android.app.Service.class)).create().get();
        // The (Object) cast passes one null argument to the varargs, not a null array, so
        // setCurrentPlaylist receives null.
        call(null, "setCurrentPlaylist", (Object) null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void savesAndLoadsBack() throws Exception {
        final Playlist playlist = source();
        playlist.tracks.add(new Playlist.Track("f.ogg", "T", "D", "raw"));
        call(null, "setCurrentPlaylist", playlist);
        // Saving to "saved" must end with PLAYLIST_SAVED and the status SAVED.
        expect(intent(SAVE).putExtra(n[FILE], "saved"), SAVED_, SAVED);
        // Clearing the current playlist makes the later load build a new object from the file, not
        // reuse this one.
        call(null, "setCurrentPlaylist", (Object) null);
        // Under the one-day default, so the file must hold the time it was written.
        final Intent loaded = expect(intent(LOAD).putExtra(n[FILE], "saved"), LOADED, FRESH);
        assertEquals("saved", loaded.getStringExtra(n[FILE]));
        // "p1" is the id set by source(), which shows the id went through the file.
        assertEquals("p1", loaded.getStringExtra(n[ID]));
        // The loaded playlist is a different object, so the test compares the text forms field by
        // field.
        assertEquals(text(playlist), text(current()));
    }

    @Test
    public void reportsLoadsThatGoWrong() throws Exception {
        // A file that was never written gives NOT_LOADED with the status NOT_FOUND.
        expect(intent(LOAD).putExtra(n[FILE], "missing"), NOT_LOADED, NOT_FOUND);
        // A timestamp of 1 ms lies far past any freshness window, so this well-formed file loads
        // as STALE.
        store("old", "{\"timestampMillis\":1,\"tracks\":[]}");
        expect(intent(LOAD).putExtra(n[FILE], "old"), NOT_LOADED, STALE);
        // An empty file name ends in the ERROR broadcast, unlike the NOT_LOADED cases around it,
        // though both record ERROR_LOADING.
        expect(intent(LOAD).putExtra(n[FILE], ""), ERROR, ERROR_LOADING);
        store("junk", "no playlist");
        // Content that cannot be parsed gives NOT_LOADED with the status ERROR_LOADING.
        expect(intent(LOAD).putExtra(n[FILE], "junk"), NOT_LOADED, ERROR_LOADING);
    }

    @Test
    public void expandsCurrentPlaylist() throws Exception {
        call(null, "setCurrentPlaylist", source());
        // Expanding with a file name saves afterwards, so SAVED is the last broadcast and EXPANDED
        // is the one just before it.
        expect(expand("expanded"), SAVED_, SAVED);
        assertEquals(n[EXPANDED_], heard.get(heard.size() - 2).getAction());
        // The playlist fields from source(), followed by each track built from the same position
        // in the four resource arrays.
        final String expanded = "p1|Mix|About|Ann|Jazz|art.png|tone_one,Tone One,A placeholder tone,raw"
                + "|tone_two,Tone Two,Another placeholder tone,raw";
        assertEquals(expanded, text(current()));
        // AudioService is told of the expanded playlist, the one that is now current.
        final Field told = AudioService.class.getDeclaredField("currentPlaylist");
        told.setAccessible(true);
        assertSame(current(), told.get(null));
        call(null, "setCurrentPlaylist", (Object) null);
        // Uses the manager's own builder for the load intent and checks that the file written by
        // the expansion loads back FRESH and unchanged.
        expect((Intent) call(null, "createLoadIntent", app, "expanded"), LOADED, FRESH);
        assertEquals(expanded, text(current()));
        call(null, "setCurrentPlaylist", (Object) null);
        // With no current playlist, expanding fails with ERROR_EXPANDING.
        expect(expand(null), ERROR, ERROR_EXPANDING);
    }

    @Test
    public void cancelEndsLoadAndExpansion() throws Exception {
        call(null, "setCurrentPlaylist", source());
        // The cancel is delivered through onStartCommand rather than onHandleIntent. After it, the
        // load and the expansion that follow both end as cancelled.
        app.startService(intent(CANCEL));
        ((android.app.Service) service).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        expect((Intent) call(null, "createLoadIntent", app, "c"), ERROR, CANCELLED_LOADING);
        expect(expand(null), ERROR, CANCELLED_EXPANDING);
    }

    @Test
    public void statusQueriesAnswerFromStoredStatus() throws Exception {
        final StringBuilder seen = new StringBuilder();
        // On each change to the stored preferences, records the status and then the letters L, S
        // and E for whichever of isLoading, isSaving and isExpanding is true.
        final SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> seen
                .append(status()).append(':').append(is("isLoading") ? "L" : "").append(is("isSaving") ? "S" : "")
                .append(is("isExpanding") ? "E" : "").append(' ');
        // The key prefix without its last character names the SharedPreferences file that holds
        // the status.
        final String prefix = (String) call(null, "getKeyPrefix");
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener);
        call(null, "setCurrentPlaylist", source());
        run(expand("s"));
        run((Intent) call(null, "createLoadIntent", app, "s"));
        // Traced: expanding reports all three queries true. EXPANDED clears them, SAVING sets only
        // S and SAVED clears it. The load then goes LOADING with L and ends in FRESH with none.
        assertEquals("EXPANDING:LSE EXPANDED: SAVING:S SAVED: LOADING:L FRESH: ", seen.toString());
    }

    private static Playlist source() {
        final Playlist playlist = new Playlist("p1", "Mix");
        playlist.description = "About";
        playlist.author = "Ann";
        playlist.genre = "Jazz";
        playlist.artwork = "art.png";
        return playlist;
    }

    private static String text(Playlist p) {
        // The playlist fields in a fixed order joined with "|", then one "|"-separated entry per
        // track with its fields joined by commas.
        final StringBuilder text = new StringBuilder(String.join("|", p.id, p.title, p.description, p.author,
                p.genre, p.artwork));
        for (Playlist.Track t : p.tracks) {
            text.append('|').append(String.join(",", t.file, t.title, t.description, t.trackType));
        }
        return text.toString();
    }

    private Intent intent(int action) {
        return new Intent(app, cls).setAction(n[action]);
    }

    /** An expand intent with the app's four arrays, saving after expanding where file is given. */
    private Intent expand(String file) {
        return intent(EXPAND).putExtra(n[FILES], R.array.playlist_files).putExtra(n[TITLES], R.array.playlist_titles)
                .putExtra(n[DESCRIPTIONS], R.array.playlist_descriptions)
                .putExtra(n[TYPES], R.array.playlist_track_types).putExtra(n[FILE], file)
                .putExtra(n[SAVE_AFTER], file != null);
    }

    private void store(String file, String text) throws Exception {
        try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            // Writes the text as UTF-8 bytes in a private app file, so the manager's load can open
            // it by name.
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Starts the intent as the app does and, as the host, runs it on the service's worker. */
    private void run(Intent intent) {
        app.startService(intent);
        // The intent is first sent through startService and then taken back, so the test runs
        // exactly what was sent. The job runs on this thread instead of a service worker.
        call(service, "onHandleIntent", shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the intent, checks its last broadcast and the stored status, and gives that broadcast. */
    private Intent expect(Intent intent, int broadcast, PlaylistStatus status) {
        run(intent);
        final Intent last = heard.get(heard.size() - 1);
        assertEquals(n[broadcast], last.getAction());
        assertEquals(status, status());
        // Not every broadcast carries a status extra. When one does, it must be the name of the
        // expected stored status.
        if (last.hasExtra(n[STATUS])) {
            assertEquals(status.name(), last.getStringExtra(n[STATUS]));
        }
        return last;
    }

    private PlaylistStatus status() {
        return (PlaylistStatus) call(null, "readStatus", app);
    }

    private boolean is(String query) {
        return (Boolean) call(null, query, app);
    }

    private Playlist current() {
        return (Playlist) call(null, "getCurrentPlaylist");
    }

    /** Calls the manager's own method of that name. */
    private Object call(Object target, String name, Object... args) {
        // Takes the first declared method with that name, whatever its parameters, so each name
        // used here must belong to exactly one method.
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    // Reflective failures, including an exception thrown inside the invoked
                    // method, become unchecked so the test fails with the cause attached.
                    throw new RuntimeException(e);
                }
            }
        }
        // No declared method has that name in this manager class.
        throw new IllegalArgumentException(name);
    }
}
