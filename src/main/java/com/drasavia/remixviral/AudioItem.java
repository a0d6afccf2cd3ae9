package com.drasavia.remixviral;

/**
 * One track of the player's list: what TrackResolver needs to find its audio.
 */
public class AudioItem {

    /** The track's file; where it lives follows from the track type. */
    public final String url;
    public final String title;
    /** The playlist's track type, e.g. TrackResolver.TRACK_TYPE_RAW. */
    public final String trackType;

    public AudioItem(String url, String title, String trackType) {
        this.url = url;
        this.title = title;
        this.trackType = trackType;
    }
}
