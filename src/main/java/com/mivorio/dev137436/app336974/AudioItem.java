/*
 * An immutable track value, built through the mutable Builder, whose type defaults to FILE. Checks
 * on the uri's scheme tell web, remote and local sources apart. Equality covers uri, title,
 * description and type, and leaves out artist, album and year. Items cross processes as a Parcel
 * of seven strings in a fixed order.
 */
package com.mivorio.dev137436.app336974;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where its audio is and what it is called.
 */
public class AudioItem implements Parcelable {
    /**
     * Every string is null and the type is FILE.
     */
    private static final AudioItem EMPTY = new Builder().build();

    /** The kinds of track; the playlist arrays name them. */
    public enum Type {
        LIVE_STREAM, FILE, ASSET;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        type = builder.type;
    }

    /** The one shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether the audio is at an http or https address. */
    public boolean hasWebUri() {
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** Whether the audio comes over the network, from any scheme but a local file. */
    public boolean isRemote() {
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        // A uri without a scheme, such as a bare asset name, is local, and so is a file: uri;
        // content: or rtsp: uris count as remote.
        return scheme != null && !"file".equalsIgnoreCase(scheme);
    }

    /** Whether the audio is shipped in the app's assets. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The uri without surrounding blanks or trailing slashes, for comparing. */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Null-safe: two nulls count as the same, but null and an item do not.
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes only the uri, which equal items always share, so the hash agrees with equals.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // These writes must stay in the same order as the reads in CREATOR; the type goes as its
        // enum name, or null.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            String type = in.readString();
            // A null name gives a null type, replacing the Builder's FILE default.
            builder.type = type != null ? Type.valueOf(type) : null;
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * The fields are set directly and build copies them into a new item, so one builder can
     * produce several items.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public Type type = Type.FILE;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
