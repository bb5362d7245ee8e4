package com.mivorio.dev137436.app336974;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up what a track is, in the background; cancelled when its dialog is.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The artist, album and year that a retriever holding a track reads from it. */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
