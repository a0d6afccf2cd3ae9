package com.drasavia.remixviral;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * Plays the resolved track that it is handed with MediaPlayer, then goes on through the current
 * playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

    /** The Uri of the ResolvedTrack to play, as a string. */
    static final String EXTRA_URI = "com.drasavia.remixviral.AudioService.extra.URI";
    /** The track's file, which finds the track in the current playlist. */
    static final String EXTRA_FILE = "com.drasavia.remixviral.AudioService.extra.FILE";

    /** The playlist that the managers loaded or expanded last. */
    private static volatile Playlist currentPlaylist;

    MediaPlayer player;

    /** File of the track being played. */
    private String currentFile;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra(EXTRA_URI) != null) {
            play(Uri.parse(intent.getStringExtra(EXTRA_URI)), intent.getStringExtra(EXTRA_FILE));
        }
        return START_NOT_STICKY;
    }

    private void play(Uri uri, String file) {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(this, uri);
            player.prepare();
            player.start();
            currentFile = file;
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            player = null;
            stopSelf();
        }
    }

    /**
     * Goes on to the track after the completed one in the current playlist, or stops at its end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        final Playlist playlist = currentPlaylist;
        Playlist.Track next = null;
        if (playlist != null) {
            final List<Playlist.Track> tracks = playlist.tracks;
            for (int i = 0; i + 1 < tracks.size(); ++i) {
                if (tracks.get(i).file.equals(currentFile)) {
                    next = tracks.get(i + 1);
                    break;
                }
            }
        }
        if (next == null) {
            stopSelf();
            return;
        }
        final String nextFile = next.file;
        new TrackResolver(this).resolve(new AudioItem(next.file, next.title, next.trackType),
                new TrackResolver.Callback() {
                    @Override
                    public void onResolved(ResolvedTrack track) {
                        play(track.uri, nextFile);
                    }

                    @Override
                    public void onStatus(String message, int code) {
                        stopSelf();
                    }
                });
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
