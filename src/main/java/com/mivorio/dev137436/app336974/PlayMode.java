package com.mivorio.dev137436.app336974;

/** How a track is played: streamed, or downloaded to the cache and then played. */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
