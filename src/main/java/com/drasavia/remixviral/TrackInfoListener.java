package com.drasavia.remixviral;

/**
 * Receives the answer of a track info look-up.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
