/*
 * Passes readTrackInfo a Source that points the metadata retriever at a remote URI, then hands the
 * resulting TrackInfo to the callback in onPostExecute.
 */
package com.mivorio.dev137436.app336974;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's artist, album and year.
 */
public class MetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public MetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {
        return readTrackInfo(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // Only the first URI is used, and the empty header map sends no extra request
                // headers.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
