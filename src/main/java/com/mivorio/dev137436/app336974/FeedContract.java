package com.mivorio.dev137436.app336974;

import android.net.Uri;

/**
 * The content URIs of the channel feeds that FeedProvider holds.
 */
public final class FeedContract {
    public static final String AUTHORITY = "com.mivorio.dev137436.app336974.feed";

    private FeedContract() {
    }

    /** Channels: _id, title, link, last_update. */
    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private Channels() {
        }
    }

    /** A channel's videos: _id, channel_id, title, video_id, description, pubdate, thumb, last_update. */
    public static final class Items {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");

        private Items() {
        }
    }
}
