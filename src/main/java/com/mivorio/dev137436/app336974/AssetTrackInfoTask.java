/*
 * Reads the artist, album and year from the first asset descriptor it is given by handing that
 * file region to readTrackInfo, then passes the result to the callback.
 */
package com.mivorio.dev137436.app336974;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's artist, album and year.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... assets) {
        TrackInfo trackInfo = readTrackInfo(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // Only the first descriptor is read; its start offset and length pick the asset's
                // bytes out of the file that holds it.
                retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            }
        });
        try {
            // The descriptor is closed only after readTrackInfo has returned, so it stays open
            // while the retriever reads it.
            assets[0].close();
        } catch (IOException e) {
            // the descriptor is gone already
        }
        return trackInfo;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
