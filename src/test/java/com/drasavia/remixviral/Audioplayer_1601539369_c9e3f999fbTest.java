/*
 * Robolectric tests drive the Audioplayer_1601539369_c9e3f999fb screen through three flows:
 * listing tracks on a first and a second start, tapping a track to play it through AudioService,
 * and long-pressing a track to show its info. The start helper builds the screen and then acts as
 * the host: it drains every service intent the screen sends, runs each one synchronously on a new
 * Audioplayer_1601539369_c9e3f999fb_PlaylistManager, and idles the main looper so the replies
 * reach the screen. Each screen is kept until the @After method destroys it.
 */
package com.drasavia.remixviral;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1601539369_c9e3f999fbTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every screen started during the test, so that destroyScreens can tear down each one and its
     * registered receiver.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Its receiver lives on in the process-wide LocalBroadcastManager until the screen is destroyed. */
    @After
    public void destroyScreens() {
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
    }

    /** Starts the screen and, as the host, runs the manager intents it sends and delivers the broadcasts. */
    private Audioplayer_1601539369_c9e3f999fb start() {
        ActivityController<Audioplayer_1601539369_c9e3f999fb> screen =
                Robolectric.buildActivity(Audioplayer_1601539369_c9e3f999fb.class).setup();
        screens.add(screen);
        // Idling after each intent delivers the manager's broadcasts, which can make the screen
        // start another intent. The loop ends only when a pass leaves no started service pending.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            // A new service instance for each intent. Calling onHandleIntent directly runs the job
            // on this thread instead of on a worker, so it finishes before the next check.
            Robolectric.buildService(Audioplayer_1601539369_c9e3f999fb_PlaylistManager.class, i).create().get().onHandleIntent(i);
        }
        return screen.get();
    }

    private List<String> titles(Audioplayer_1601539369_c9e3f999fb a) {
        List<String> titles = new ArrayList<>();
        // Reads the rows of trackList in display order and expects each child to be a TextView.
        for (int i = 0; i < a.trackList.getChildCount(); i++) {
            titles.add(((TextView) a.trackList.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private DataSource source(String file) {
        // Builds the same android.resource URI form that the tests compare with the player's data
        // source and use as the key for registered metadata.
        return DataSource.toDataSource(app, Uri.parse("android.resource://com.drasavia.remixviral/raw/" + file));
    }

    @Test
    public void firstStartListsShippedTracksSecondLoadsThemFromFile() {
        // This is the first start, so the titles come from the shipped arrays and the playlist
        // file is written.
        List<String> titles = titles(start());
        for (String title : titles) {
            System.out.println(title);
        }
        assertEquals(Arrays.asList("Tone One", "Tone Two"), titles);
        assertTrue(app.getFileStreamPath(Audioplayer_1601539369_c9e3f999fb.PLAYLIST_FILENAME).exists());

        // The second start must show the same titles and end in FRESH, which shows that it read
        // back the file the first start wrote.
        assertEquals(titles, titles(start()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1601539369_c9e3f999fb_PlaylistManager.readStatus(app));
    }

    @Test
    public void tapPlaysTrackOrShowsWhyItCannot() throws Exception {
        // Registers the source with a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(source("tone_one"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        start().trackList.getChildAt(0).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        // The tap only requests the service; here it is built and given one start command, with
        // flags 0 and start id 1.
        AudioService service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
        assertTrue(service.player.isPlaying());
        assertEquals(source("tone_one"), shadowOf(service.player).getDataSource());
        // At its end, AudioService goes on to the next track of the playlist that the manager told it of.
        ShadowMediaPlayer.addMediaInfo(source("tone_two"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(service.player).invokeCompletionListener();
        assertEquals(source("tone_two"), shadowOf(service.player).getDataSource());

        // The saved playlist now names a file that the app does not ship.
        Path file = app.getFileStreamPath(Audioplayer_1601539369_c9e3f999fb.PLAYLIST_FILENAME).toPath();
        // ISO-8859-1 maps each byte to one char and back, so only the file name changes and the
        // rest of the file stays byte for byte the same.
        Files.write(file, new String(Files.readAllBytes(file), ISO_8859_1).replace("tone_two", "tone_xxx").getBytes(ISO_8859_1));
        // A new screen loads the edited file. Tapping row 1 must then report the missing file by
        // its title and must not start a service.
        start().trackList.getChildAt(1).performClick();
        assertEquals("Tone Two can't be found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Long-presses a track and waits (bounded) until the look-up has removed the waiting dialog 3. */
    private String info(Audioplayer_1601539369_c9e3f999fb a, int position) throws InterruptedException {
        a.trackList.getChildAt(position).performLongClick();
        // Polls up to 500 times with 10 ms sleeps, about 5 s in all, because the look-up runs off
        // the main thread. Each pass idles the main looper so the posted result can dismiss dialog
        // 3.
        for (int n = 0; n < 500 && shadowOf(a).getDialogById(3) != null; n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog d = ShadowDialog.getLatestDialog();
        // If a ProgressDialog is still the latest dialog, no info dialog appeared, so the method
        // gives null, which is the failure case.
        return d instanceof ProgressDialog ? null : shadowOf((AlertDialog) d).getMessage().toString();
    }

    @Test
    public void longPressShowsInfoBlanksOrFailure() throws Exception {
        Audioplayer_1601539369_c9e3f999fb a = start();
        ShadowMediaMetadataRetriever.addMetadata(source("tone_one"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source("tone_one"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Alb");
        ShadowMediaMetadataRetriever.addMetadata(source("tone_one"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Gen");
        // The fields appear in a fixed order, one per line, and the Address line holds the raw
        // file name.
        assertEquals("Title: Tone One\nArtist: Ann\nAlbum: Alb\nGenre: Gen\nAddress: tone_one", info(a, 0));
        // No metadata is registered for tone_two, so its fields are empty but still present.
        assertEquals("Title: Tone Two\nArtist: \nAlbum: \nGenre: \nAddress: tone_two", info(a, 1));

        // From here on, reading tone_one's metadata throws. The long-press then shows no info
        // dialog, and a toast gives the reason instead.
        ShadowMediaMetadataRetriever.addException(source("tone_one"), new IllegalArgumentException());
        assertNull(info(a, 0));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
