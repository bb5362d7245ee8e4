/*
 * Keeps an ordered track list with a current index, moves that index by the repeat and shuffle
 * rules, and saves or restores the whole playlist as JSON. A Playlist comes either from a
 * PlaylistBuilder, which can fill its items from parallel string arrays, or from a PlaylistFile
 * that load has filled. PlaylistFile(Playlist) captures the state again so write can save it. next
 * and previous both walk the index list from playOrder, which in shuffle mode keeps one shuffled
 * order across calls. PlaylistFile and PlaylistBuilder each carry a volatile state that, once
 * CANCELLED, stops load or addTracks between chunks or tracks.
 */
package com.mivorio.dev137436.app336974;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, advanced by its shuffle and repeat modes.
 */
public class Playlist {

    /**
     * playOrder checks only for SHUFFLE, so any other value plays the tracks in index order.
     */
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK holds only for automatic advances in next, while ALL_TRACKS wraps at both ends, in
     * next and in previous.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How playback moves on when a track ends. */
    public enum AdvanceMode { AUTOMATIC }

    /** What asks for the next track: the user, or the end of the current one. */
    public enum Trigger { MANUAL, AUTOMATIC }

    /**
     * id and name together are what isSameAs compares.
     */
    public final String id;
    public final String name;
    /**
     * The list is taken as given, from the builder or the file, and is not copied.
     */
    public final List<AudioItem> items;
    /**
     * Only the file constructor sets this; a built playlist leaves it null until it is assigned.
     */
    public String folder;
    public String filesUrl;
    public int version;
    public long timestamp;
    /**
     * Each of these defaults stays in place when the builder leaves the matching field null.
     */
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * This is -1 for an empty list; otherwise it only takes values that pass isValidIndex or that
     * come from playOrder.
     */
    private int currentIndex;
    /** The shuffled play order, made when shuffle first advances, starting at the current track. */
    private List<Integer> shuffleOrder;

    /**
     * A null item list becomes a new empty one, so items is never null after this constructor.
     */
    Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
        filesUrl = builder.filesUrl;
        version = builder.version;
        timestamp = builder.timestamp;
        if (builder.playlistMode != null) playlistMode = builder.playlistMode;
        if (builder.repeatMode != null) repeatMode = builder.repeatMode;
        if (builder.advanceMode != null) advanceMode = builder.advanceMode;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** The playlist a file holds. */
    public Playlist(PlaylistFile file, Context context) {
        id = file.id;
        name = file.name;
        items = file.items;
        folder = file.folder;
        filesUrl = file.filesUrl;
        version = file.version;
        timestamp = file.timestamp;
        playlistMode = file.playlistMode;
        repeatMode = file.repeatMode;
        // A saved index is used only if it fits the loaded items; for example, currentIndex 5 with
        // 3 items falls back to 0.
        currentIndex = isValidIndex(file.currentIndex) ? file.currentIndex : (items.isEmpty() ? -1 : 0);
    }

    /** Whether the manager builds the playlist (load, else expand and save) rather than the activity. */
    public static boolean isExpandable(Context context) {
        // The answer comes from a boolean resource, so it is fixed per build or configuration, not
        // per playlist.
        return context.getResources().getBoolean(R.bool.Radio56330_playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An out-of-range index, including -1, is ignored and leaves the current track unchanged.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether both stand for the same playlist, whatever their items. */
    public boolean isSameAs(Playlist other) {
        // TextUtils.equals treats two nulls as equal, so two playlists whose ids and names are
        // both null count as the same.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    /**
     * Moves to the next track and returns whether there is one. Repeating one track holds only
     * when the track ended by itself; past the last track only repeating all starts over.
     */
    public boolean next(Trigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // The index stays put and true is returned, so the caller replays the track; a MANUAL
        // trigger falls through and moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == Trigger.AUTOMATIC && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track, so position becomes 0 and playback
        // starts at the head of the order. For example, with 4 sequential tracks and current 3,
        // position 4 reaches the end: this returns false unless ALL_TRACKS, which wraps to 0.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track and returns whether there is one. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf gives -1, so position is -2; the validity check below
        // then returns false instead of wrapping.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) {
                return false;
            }
            // With ALL_TRACKS set, stepping back from the first entry in the order wraps to the
            // last entry.
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * The identity order 0..size-1 is rebuilt on every call. Leaving shuffle clears the saved
     * order, so turning shuffle on again makes a fresh one.
     */
    private List<Integer> playOrder() {
        List<Integer> order = new ArrayList<Integer>(items.size());
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (playlistMode != PlaylistMode.SHUFFLE) {
            shuffleOrder = null;
            return order;
        }
        // A saved order is rebuilt when the item count changes. The current track moves to the
        // front, so the shuffle plays every other track after it.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            Collections.shuffle(order);
            if (isValidIndex(currentIndex)) {
                order.remove(Integer.valueOf(currentIndex));
                order.add(0, currentIndex);
            }
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /** Reads and writes a playlist as JSON in the app's private files. */
    public static class PlaylistFile {
        /**
         * load moves from RUNNING to DONE, ERROR or CANCELLED; write never touches the state.
         */
        public enum TaskState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * volatile makes a CANCELLED written on another thread visible to the read loop in load.
         */
        public volatile TaskState state = TaskState.PENDING;
        /** When the playlist was saved. */
        public long timestamp;
        String id;
        String name;
        String folder;
        String filesUrl;
        int version;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentIndex;
        List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistFile() {
        }

        /**
         * Stamps the current time and shares the playlist's item list rather than copying it.
         */
        public PlaylistFile(Playlist playlist) {
            timestamp = System.currentTimeMillis();
            id = playlist.id;
            name = playlist.name;
            folder = playlist.folder;
            filesUrl = playlist.filesUrl;
            version = playlist.version;
            playlistMode = playlist.playlistMode;
            repeatMode = playlist.repeatMode;
            currentIndex = playlist.currentIndex;
            items = playlist.items;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        /**
         * Writes the bare UTF-8 JSON with no length prefix. A null field is left out by
         * JSONObject.put, and load reads a missing key back as null through optString. Each item
         * needs a non-null type, because type.name() is called on it.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", id);
                json.put("name", name);
                json.put("folder", folder);
                json.put("filesUrl", filesUrl);
                json.put("version", version);
                json.put("playlistMode", playlistMode.name());
                json.put("repeatMode", repeatMode.name());
                json.put("currentIndex", currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type.name()));
                }
                json.put("items", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapping JSONException means a caller handles a single exception type.
                throw new IOException(e);
            }
        }

        /**
         * Reads the named file; a missing file throws FileNotFoundException, a damaged one ends in
         * ERROR, and a cancel while reading ends in CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel that comes before load starts leaves the state CANCELLED and never opens
            // the file.
            if (isCancelled()) {
                return;
            }
            state = TaskState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is read into memory in 8 KB chunks, and the loop stops at the next
            // chunk once cancelled.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancel during the read returns here, before any field is changed.
            if (isCancelled()) {
                return;
            }
            try {
                // timestamp, playlistMode, repeatMode, items and each track's type are required. A
                // missing key throws JSONException, and an unknown enum name throws
                // IllegalArgumentException; either one ends in ERROR. Fields parsed before the
                // failure keep their new values.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                id = json.optString("id", null);
                name = json.optString("name", null);
                folder = json.optString("folder", null);
                filesUrl = json.optString("filesUrl", null);
                // version and currentIndex fall back to 0 when they are absent.
                version = json.optInt("version");
                playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                currentIndex = json.optInt("currentIndex");
                JSONArray tracks = json.getJSONArray("items");
                items = new ArrayList<AudioItem>(tracks.length());
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = track.optString("uri", null);
                    builder.title = track.optString("title", null);
                    builder.description = track.optString("description", null);
                    builder.artist = track.optString("artist", null);
                    builder.album = track.optString("album", null);
                    builder.year = track.optString("year", null);
                    builder.type = AudioItem.Type.valueOf(track.getString("type"));
                    items.add(builder.build());
                }
                state = TaskState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = TaskState.ERROR;
            }
        }
    }

    /** Builds a playlist, from the track arrays when asked; a cancel stops it. */
    public static class PlaylistBuilder {
        /**
         * Unlike TaskState there is no ERROR; a failure in addTracks throws and leaves the state
         * RUNNING.
         */
        public enum BuilderState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile BuilderState state = BuilderState.PENDING;
        final String id;
        public String name;
        public List<AudioItem> items;
        public long timestamp;
        public int version;
        public String filesUrl;
        public AdvanceMode advanceMode;
        public PlaylistMode playlistMode;
        public RepeatMode repeatMode;
        /** The class of the activity that the playlist is built for. */
        public String ownerClassName;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** A builder for the app's own playlist. */
        public PlaylistBuilder(Context context) {
            // The package name serves as the id, and the name is left null.
            this(context.getPackageName(), null);
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        /**
         * Adds a track for each entry of the arrays, which have equal length; each type is the name
         * of an AudioItem.Type.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled, further calls are no-ops.
            if (isCancelled()) {
                return this;
            }
            state = BuilderState.RUNNING;
            // The tracks are added to a copy, so a cancel part way through leaves items as it was;
            // the new list is assigned only after every track is added.
            List<AudioItem> tracks = items != null ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
            // files.length drives the loop, so the other arrays must be at least as long or an
            // ArrayIndexOutOfBoundsException is thrown. A type that names no enum constant throws
            // IllegalArgumentException from valueOf.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem.Builder track = new AudioItem.Builder();
                track.uri = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.type = AudioItem.Type.valueOf(types[i]);
                tracks.add(track.build());
            }
            items = tracks;
            state = BuilderState.DONE;
            return this;
        }

        /**
         * The state is not checked, so a cancelled or untouched builder still builds, with
         * whatever items it holds.
         */
        public Playlist build() {
            return new Playlist(this);
        }
    }
}
