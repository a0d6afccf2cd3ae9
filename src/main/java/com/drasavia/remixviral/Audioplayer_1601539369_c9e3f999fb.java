package com.drasavia.remixviral;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the tracks of its playlist; a tap plays a track, a long press shows
 * its info.
 */
public class Audioplayer_1601539369_c9e3f999fb extends Activity {

    /** The file that the playlist manager saves this screen's playlist in. */
    static final String PLAYLIST_FILENAME = "Audioplayer_1601539369_c9e3f999fb.playlist";

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_INFO = 3;

    /** Set by TrackResolver's callback where a track cannot be resolved. */
    String resolveErrorMessage;

    /** The info that DIALOG_TRACK_INFO shows. */
    String infoUrl;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoTitle;
    /** True once the info fields describe the track that was long-pressed last. */
    boolean infoReady;

    /** The track whose info is being looked up; DIALOG_WAITING_FOR_INFO names it. */
    private AudioItem infoItem;

    RecyclerView trackList;
    private final List<AudioItem> items = new ArrayList<>();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1601539369_c9e3f999fb_PlaylistManager.Broadcast.PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                makePlaylist();
            } else {
                showTracks(Audioplayer_1601539369_c9e3f999fb_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(new TrackAdapter());
        setContentView(trackList);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1601539369_c9e3f999fb_PlaylistManager.Broadcast.PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1601539369_c9e3f999fb_PlaylistManager.Broadcast.PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1601539369_c9e3f999fb_PlaylistManager.Broadcast.PLAYLIST_EXPANDED);
        // The manager's broadcasts carry this category, so the filter must name it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1601539369_c9e3f999fb_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * No saved playlist: makes it from the app's resources, has the manager expand it with the
     * shipped tracks and save it.
     */
    private void makePlaylist() {
        Playlist source = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title));
        source.description = getString(R.string.playlist_description);
        source.author = getString(R.string.playlist_author);
        source.genre = getString(R.string.playlist_genre);
        Audioplayer_1601539369_c9e3f999fb_PlaylistManager.setCurrentPlaylist(source);

        Intent expand = new Intent(Audioplayer_1601539369_c9e3f999fb_PlaylistManager.EXPAND_ACTION, null, this,
                Audioplayer_1601539369_c9e3f999fb_PlaylistManager.class);
        expand.putExtra(Audioplayer_1601539369_c9e3f999fb_PlaylistManager.Extra.FILES_RES_ID, R.array.playlist_files);
        expand.putExtra(Audioplayer_1601539369_c9e3f999fb_PlaylistManager.Extra.TITLES_RES_ID, R.array.playlist_titles);
        expand.putExtra(Audioplayer_1601539369_c9e3f999fb_PlaylistManager.Extra.DESCRIPTIONS_RES_ID,
                R.array.playlist_descriptions);
        expand.putExtra(Audioplayer_1601539369_c9e3f999fb_PlaylistManager.Extra.TRACK_TYPES_RES_ID,
                R.array.playlist_track_types);
        expand.putExtra(Audioplayer_1601539369_c9e3f999fb_PlaylistManager.Extra.SAVE_AFTER_EXPANDING, true);
        expand.putExtra(Audioplayer_1601539369_c9e3f999fb_PlaylistManager.Extra.FILENAME, PLAYLIST_FILENAME);
        startService(expand);
    }

    private void showTracks(Playlist playlist) {
        items.clear();
        for (Playlist.Track track : playlist.tracks) {
            items.add(new AudioItem(track.file, track.title, track.trackType));
        }
        trackList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Resolves the item; its callback has it played, or keeps the message that is shown here.
     */
    private void play(AudioItem item) {
        resolveErrorMessage = null;
        new TrackResolver(this).resolve(item, new PlayCallback(this, item));
        if (resolveErrorMessage != null) {
            Toast.makeText(this, resolveErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void startPlayback(AudioItem item, ResolvedTrack track) {
        Intent intent = new Intent(this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_URI, track.uri.toString());
        intent.putExtra(AudioService.EXTRA_FILE, item.url);
        startService(intent);
    }

    /**
     * Shows DIALOG_WAITING_FOR_INFO while the item's metadata is read on a worker thread; the answer comes back
     * on the main thread.
     */
    private void showInfo(final AudioItem item) {
        infoReady = false;
        infoItem = item;
        showDialog(DIALOG_WAITING_FOR_INFO);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new TrackResolver(this).resolve(item, new TrackResolver.Callback() {
            @Override
            public void onResolved(final ResolvedTrack track) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final TrackInfo info = readTrackInfo(track);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new ShowTrackInfo(Audioplayer_1601539369_c9e3f999fb.this, item)
                                            .onTrackInfo(info);
                                }
                            });
                        } catch (Exception e) {
                            mainHandler.post(new ShowTrackInfoFailure(Audioplayer_1601539369_c9e3f999fb.this));
                        }
                    }
                }).start();
            }

            @Override
            public void onStatus(String message, int code) {
                // Nothing to read the metadata from.
                mainHandler.post(new ShowBlankTrackInfo(Audioplayer_1601539369_c9e3f999fb.this, item));
            }
        });
    }

    private TrackInfo readTrackInfo(ResolvedTrack track) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, track.uri);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            retriever.release();
        }
    }

    /** Ends the look-up: no track is waited for any longer. */
    private void endInfoLookup() {
        infoItem = null;
    }

    /** Metadata may lack entries: those show as blanks. */
    private void blankMissingInfo() {
        if (infoUrl == null) infoUrl = "";
        if (infoArtist == null) infoArtist = "";
        if (infoAlbum == null) infoAlbum = "";
        if (infoGenre == null) infoGenre = "";
        if (infoComment == null) infoComment = "";
        if (infoTitle == null) infoTitle = "";
    }

    /** Drops the info dialog built for an earlier track, so it is built afresh from the new info. */
    private void forgetInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (!infoReady) {
                // Recreated without its info (e.g. after a restart of the screen): nothing to show.
                return null;
            }
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setMessage(getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoGenre, infoUrl))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        case DIALOG_WAITING_FOR_INFO:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.getting_track_info, infoItem != null ? infoItem.title : ""));
            return dialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Plays the track once it is resolved; keeps the message of a track that can't be found or played.
     */
    private static final class PlayCallback implements TrackResolver.Callback {
        final Audioplayer_1601539369_c9e3f999fb activity;
        final AudioItem item;

        PlayCallback(Audioplayer_1601539369_c9e3f999fb activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedTrack track) {
            this.activity.startPlayback(this.item, track);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only STATUS_UNKNOWN_TRACK_TYPE and STATUS_NOT_FOUND fall through to store the message in
            // resolveErrorMessage. Every other status code is ignored.
            switch (code) {
            default:
                return;
            case TrackResolver.STATUS_UNKNOWN_TRACK_TYPE:
            case TrackResolver.STATUS_NOT_FOUND:
            }
            this.activity.resolveErrorMessage = message;
        }
    }

    /** Shows the info that the track's metadata gave. */
    private static final class ShowTrackInfo implements TrackInfoListener {
        final Audioplayer_1601539369_c9e3f999fb activity;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1601539369_c9e3f999fb activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.activity.removeDialog(DIALOG_WAITING_FOR_INFO);
            this.activity.endInfoLookup();
            this.activity.infoUrl = this.item.url;
            // A null result blanks artist, album and genre, so values from an earlier item never carry
            // over.
            if (info != null) {
                this.activity.infoArtist = info.artist;
                this.activity.infoAlbum = info.album;
                this.activity.infoGenre = info.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            this.activity.infoComment = "";
            this.activity.infoTitle = this.item.title;
            this.activity.blankMissingInfo();
            // Every info field is assigned before infoReady is set and the info dialog is shown.
            this.activity.infoReady = true;
            this.activity.forgetInfoDialog();
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Shows the item's own url and title when the track has no metadata to read. */
    private static final class ShowBlankTrackInfo implements Runnable {
        final Audioplayer_1601539369_c9e3f999fb activity;
        final AudioItem item;

        ShowBlankTrackInfo(Audioplayer_1601539369_c9e3f999fb activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // This is used when no track info is available: the fields get only the item's url and title,
            // and the rest are blanked before the info dialog is shown.
            this.activity.removeDialog(DIALOG_WAITING_FOR_INFO);
            this.activity.endInfoLookup();
            this.activity.forgetInfoDialog();
            this.activity.infoUrl = this.item.url;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoTitle = this.item.title;
            this.activity.blankMissingInfo();
            this.activity.infoReady = true;
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Tells the user that the track's metadata could not be read. */
    private static final class ShowTrackInfoFailure implements Runnable {
        final Audioplayer_1601539369_c9e3f999fb activity;

        ShowTrackInfoFailure(Audioplayer_1601539369_c9e3f999fb activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(DIALOG_WAITING_FOR_INFO);
            // The waiting dialog is removed, then a long toast is shown.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One plain TextView a track, showing its title; a tap plays it, a long press shows its info.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showInfo(item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
