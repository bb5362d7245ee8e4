/*
 * Keeps one CacheItem per source URI in insertion order. Any setter creates the entry for its key,
 * while getters leave unknown keys absent and answer with defaults. Only status changes reach the
 * single listener. The entries travel as one JSON array string, both in the cache file (through
 * toJson and fromJson) and across a Parcel, so the loader and saver services share one format.
 */
package com.mivorio.dev137436.app336974;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev137436.app336974.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory. Its files are in the app's folder of the external storage, which the
 * platform names without a Context.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Creates and stores an empty item for an unknown key, so every setter below adds its key, and
     * contains reports that key even before anything is cached.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public boolean isCached(String url) {
        // Unlike contains, a known key answers false here until setDownloaded(key, true) has been
        // called.
        CacheItem item = items.get(url);
        return item != null && item.isCached;
    }

    @Override
    public boolean contains(String url) {
        return items.containsKey(url);
    }

    @Override
    public void setStatusListener(StatusListener statusListener) {
        listener = statusListener;
    }

    @Override
    public void setProgress(String key, int progress) {
        // Progress alone does not reach the listener; only status changes do.
        item(key).progress = progress;
    }

    @Override
    public void setStatus(String key, int progress, Status status) {
        // Progress is stored first, so the listener called from the two-argument setStatus already
        // sees it in the item.
        item(key).progress = progress;
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, Status status) {
        item(key).status = status;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    @Override
    public Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : Status.NONE;
    }

    @Override
    public void setPath(String key, String path) {
        item(key).path = path;
    }

    @Override
    public String getPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty string, not null; a known key gives whatever its item
        // holds.
        return item != null ? item.path : "";
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        item(key).isCached = downloaded;
    }

    /** The name of the source's file, as a person reads it. */
    @Override
    public String getDisplayName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return name != null ? name : key;
    }

    /** A file in the cache folder for the source; sources with the same name get different files. */
    @Override
    public String createPath(String filename) {
        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // my song (1).mp3 becomes my_song__1_.mp3. The hex hash of the full key in front keeps two
        // sources with the same file name apart.
        String name = getDisplayName(filename).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheFolder(), Integer.toHexString(filename.hashCode()) + "_" + name).getPath();
    }

    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app336974/cache/audio").getPath();
    }

    @Override
    public CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /** The entries as JSON, for the cache file. */
    String toJson() throws JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Status is stored by its enum name, so renaming a Status constant makes older cache
            // files fail to load.
            entries.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("status", item.status.name())
                    .put("cached", item.isCached)
                    .put("path", item.path)
                    .put("progress", item.progress));
        }
        return entries.toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray entries = new JSONArray(json);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Every field is required, and a missing one makes its get call throw JSONException. A
            // uri that appears twice reuses the same item, so the later entry's fields win.
            CacheItem item = map.item(entry.getString("uri"));
            item.status = Status.valueOf(entry.getString("status"));
            item.isCached = entry.getBoolean("cached");
            item.path = entry.getString("path");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // Only the entries cross the Parcel. The listener does not, so a map read back through
            // CREATOR has none.
            out.writeString(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(in.readString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
