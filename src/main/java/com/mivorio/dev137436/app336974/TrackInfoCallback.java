package com.mivorio.dev137436.app336974;

/**
 * Told a track's info, or null when it could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
