package com.mivorio.dev137436.app336974;

/**
 * The callbacks of a stream's status lookup.
 */
public interface PlayerCallbacks {

    /** Told the stream's status, or why the status page failed and which page it was. */
    interface PlayerListener {
        void onTrackResult(TrackResult trackResult);

        void onError(String html, int what);
    }
}
