package com.drasavia.remixviral;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of tracks in play order. PlaylistStorage keeps one in a file of the app and
 * PlaylistExpander builds one from parallel arrays of track details.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String author;
    public String genre;
    public String artwork;
    /** The tracks, in play order. */
    public final List<Track> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * One track: the file that holds it, its title, its description and the type of its file.
     */
    public static final class Track {
        public final String file, title, description, trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Reads a Playlist from, or writes one to, a file of the app as a JSON object that also holds
     * the time at which it was written. The managers set the state to CANCELLED from another
     * thread; open() and write() keep a cancel that arrives while they run.
     */
    public static class PlaylistStorage {
        public enum StorageState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final String TIMESTAMP = "timestampMillis";
        private static final String TRACKS = "tracks";

        public volatile StorageState state = StorageState.PENDING;
        /** When the playlist that was opened or written was written, in ms since the epoch. */
        public long timestampMillis;
        private Playlist playlist;

        /** Makes a storage that loads a playlist with open(). */
        public PlaylistStorage() {
        }

        /** Makes a storage that saves the given playlist with write(). */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist stored in a file of the app, and the time it was written.
         *
         * @throws java.io.FileNotFoundException where there is no such file.
         * @throws IOException where the file can't be read or holds no playlist.
         */
        public void open(Context context, String filename) throws IOException {
            state = StorageState.RUNNING;
            try {
                final JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                final Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.genre = json.optString("genre", null);
                result.artwork = json.optString("artwork", null);
                final JSONArray tracks = json.getJSONArray(TRACKS);
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                timestampMillis = json.getLong(TIMESTAMP);
                playlist = result;
            } catch (JSONException | IOException e) {
                state = StorageState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(filename + " holds no playlist", e);
            }
            finish();
        }

        /**
         * @return The playlist that open() read, or the one that this storage saves.
         */
        public Playlist read(Context context) {
            return playlist;
        }

        /**
         * Stores the playlist, with the time of writing, in a file of the app.
         */
        public void write(Context context, String filename) throws IOException {
            state = StorageState.RUNNING;
            try {
                final JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                timestampMillis = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put(TIMESTAMP, timestampMillis).put(TRACKS, tracks)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("genre", playlist.genre).put("artwork", playlist.artwork);
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException | IOException e) {
                state = StorageState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        private void finish() {
            if (state == StorageState.RUNNING) {
                state = StorageState.DONE;
            }
        }

        private static String readText(InputStream in) throws IOException {
            try {
                final ByteArrayOutputStream text = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, count);
                }
                return text.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        public boolean isPending() {
            return state == StorageState.PENDING;
        }

        public boolean isRunning() {
            return state == StorageState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }
    }

    /**
     * Builds a Playlist with the given id, title and fields from parallel arrays of track
     * details. A cancel() from another thread makes build() give null when it comes first.
     */
    public static class PlaylistExpander {
        public String description;
        public String author;
        public String genre;
        public String artwork;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();
        private volatile PlaylistStorage.StorageState state = PlaylistStorage.StorageState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each file; entries at the same index of the four arrays describe
         * one track.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * @return The new playlist, or null when the expansion has been cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistStorage.StorageState.RUNNING;
            final Playlist result = new Playlist(id, title);
            result.description = description;
            result.author = author;
            result.genre = genre;
            result.artwork = artwork;
            result.tracks.addAll(tracks);
            if (isCancelled()) {
                return null;
            }
            state = PlaylistStorage.StorageState.DONE;
            return result;
        }

        public void cancel() {
            state = PlaylistStorage.StorageState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStorage.StorageState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStorage.StorageState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStorage.StorageState.RUNNING;
        }
    }
}
