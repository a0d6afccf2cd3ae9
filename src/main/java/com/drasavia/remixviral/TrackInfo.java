package com.drasavia.remixviral;

/**
 * What a track's own metadata tells of it. A field is null where the metadata has no such entry.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
