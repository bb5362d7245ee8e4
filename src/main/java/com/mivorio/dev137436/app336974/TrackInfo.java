package com.mivorio.dev137436.app336974;

/**
 * A track's artist, album and year, each null when the track doesn't say.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
