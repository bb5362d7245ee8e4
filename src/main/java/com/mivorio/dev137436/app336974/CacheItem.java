package com.mivorio.dev137436.app336974;

/**
 * The cache entry of one source URI.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    /** Whether the file holds the whole download. */
    public boolean isCached;
    public String path = "";
    public int progress;

    /** The one shared entry that stands for no entry. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
