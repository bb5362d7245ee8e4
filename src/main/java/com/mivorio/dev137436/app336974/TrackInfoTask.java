package com.mivorio.dev137436.app336974;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up what a track is, in the background; cancelled when its dialog is.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Points a retriever at a track. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /** The artist, album and year of the track, or null when it can't be read. */
    static TrackInfo readTrackInfo(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }
}
