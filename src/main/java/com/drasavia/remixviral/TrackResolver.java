package com.drasavia.remixviral;

import android.content.Context;
import android.net.Uri;

/**
 * Turns an AudioItem into the ResolvedTrack that MediaPlayer opens. Where the track's file lives
 * follows from its track type.
 */
public class TrackResolver {

    /** The file is the name of one of the app's raw resources. */
    static final String TRACK_TYPE_RAW = "raw";

    /** The track's file cannot be found. */
    static final int STATUS_NOT_FOUND = -1;
    /** The track type is not one that this resolver knows. */
    static final int STATUS_UNKNOWN_TRACK_TYPE = -3;

    public interface Callback {
        void onResolved(ResolvedTrack track);

        /**
         * @param message Tells the user what went wrong.
         * @param code    STATUS_NOT_FOUND or STATUS_UNKNOWN_TRACK_TYPE.
         */
        void onStatus(String message, int code);
    }

    private final Context context;

    public TrackResolver(Context context) {
        this.context = context;
    }

    /**
     * Resolves the item at once, on the calling thread, and answers through the callback.
     */
    public void resolve(AudioItem item, Callback callback) {
        if (TRACK_TYPE_RAW.equals(item.trackType)) {
            final String packageName = context.getPackageName();
            if (context.getResources().getIdentifier(item.url, "raw", packageName) == 0) {
                callback.onStatus(context.getString(R.string.track_not_found, item.title), STATUS_NOT_FOUND);
            } else {
                callback.onResolved(new ResolvedTrack(
                        Uri.parse("android.resource://" + packageName + "/raw/" + item.url)));
            }
        } else {
            callback.onStatus(context.getString(R.string.unknown_track_type, item.title), STATUS_UNKNOWN_TRACK_TYPE);
        }
    }
}
