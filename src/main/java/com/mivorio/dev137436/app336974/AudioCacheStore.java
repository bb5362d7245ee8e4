package com.mivorio.dev137436.app336974;

import com.mivorio.dev137436.app336974.CacheItem.Status;

/**
 * The cached audio, per source URI: its download status and the file that holds it.
 */
public interface AudioCacheStore {

    /** Told of each status change. */
    interface StatusListener {
        void onStatusChanged(String filename, Status status);
    }

    boolean isCached(String url);

    boolean contains(String url);

    void setStatusListener(StatusListener statusListener);

    void setProgress(String key, int progress);

    void setStatus(String key, int progress, Status status);

    void setStatus(String key, Status status);

    Status getStatus(String key);

    void setPath(String key, String path);

    String getPath(String key);

    void setDownloaded(String key, boolean downloaded);

    String getDisplayName(String key);

    String createPath(String filename);

    String getCacheFolder();

    CacheItem getCacheItem(String url);
}
