package com.drasavia.remixviral;

import android.net.Uri;

/**
 * A track whose audio has been found: the Uri that MediaPlayer and MediaMetadataRetriever open.
 */
public class ResolvedTrack {

    public final Uri uri;

    public ResolvedTrack(Uri uri) {
        this.uri = uri;
    }
}
