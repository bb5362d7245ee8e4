/*
 * Each intent runs on the IntentService worker thread. fetch turns the feed into one ContentValues
 * per entry, and onHandleIntent tags each with the channel and a single shared TimeUtils.now
 * stamp, then upserts it by channel_id and video_id. When REMOVE_ITEMS_NOT_IN_FEED is set, one
 * delete with a placeholder per fetched id removes the channel's other rows. Network and parse
 * failures are only logged, and the STARTING extra tells listeners which of the two broadcasts
 * they got.
 */
package com.mivorio.dev137436.app336974;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Refreshes a channel from its Atom feed: each entry's video is inserted or updated, stamped
 * with the refresh time, and the channel's videos that the feed no longer has are deleted when
 * asked. It broadcasts FEED_STARTING first and always ends with FEED_PROCESSED.
 */
public class YouTubeService extends IntentService {
    /**
     * The parser matches by namespace URI plus local name, so these must equal the feed's
     * namespace URIs exactly.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String YT = "http://www.youtube.com/xml/schemas/2015";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // A missing CHANNEL_ID gives -1, which is then stored and matched like any other id.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast("com.mivorio.dev137436.app336974.intent.action.FEED_STARTING", url, true);
        try {
            List<ContentValues> videos = fetch(url);
            // One timestamp covers every row written in this refresh.
            String now = TimeUtils.now();
            String channel = Long.toString(channelId);
            ContentResolver resolver = getContentResolver();
            List<String> videoIds = new ArrayList<String>();
            for (ContentValues video : videos) {
                String videoId = video.getAsString("video_id");
                videoIds.add(videoId);
                video.put("channel_id", channelId);
                video.put("last_update", now);
                String[] args = {channel, videoId};
                // Update comes first, and an insert happens only when no row matched, so a video
                // seen again is updated rather than duplicated.
                if (resolver.update(FeedContract.Items.CONTENT_URI, video, "channel_id = ? AND video_id = ?", args) == 0) {
                    resolver.insert(FeedContract.Items.CONTENT_URI, video);
                }
            }
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                // For example, with 3 ids the selection is "channel_id = ? AND video_id NOT IN (?,
                // ?, ?)" with args [channel, id1, id2, id3]. An empty feed leaves only "channel_id
                // = ?", which deletes all of the channel's videos.
                StringBuilder selection = new StringBuilder("channel_id = ?");
                if (!videoIds.isEmpty()) {
                    selection.append(" AND video_id NOT IN (?");
                    for (int i = 1; i < videoIds.size(); i++) {
                        selection.append(", ?");
                    }
                    selection.append(')');
                }
                // The channel goes first to match the first placeholder.
                videoIds.add(0, channel);
                resolver.delete(FeedContract.Items.CONTENT_URI, selection.toString(), videoIds.toArray(new String[0]));
            }
        } catch (IOException | XmlPullParserException e) {
            // A RuntimeException from the resolver is not caught here, but the finally block still
            // broadcasts before it propagates.
            e.printStackTrace();
        } finally {
            broadcast("com.mivorio.dev137436.app336974.intent.action.FEED_PROCESSED", url, false);
        }
    }

    /** The feed's entries: video_id, title, pubdate, description and thumb of each. */
    private static List<ContentValues> fetch(String url) throws IOException, XmlPullParserException {
        HttpURLConnection conn = HttpFetcher.open(url, "application/atom+xml", null, 30000, 60000);
        List<ContentValues> videos = new ArrayList<ContentValues>();
        try (InputStream in = conn.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing on, getNamespace returns the URIs compared below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take the encoding from the XML itself.
            parser.setInput(in, null);
            // video is non-null only between an entry's start and end tags, so elements outside an
            // entry are ignored.
            ContentValues video = null;
            int entryDepth = 0;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String ns = parser.getNamespace();
                    String name = parser.getName();
                    if (ATOM.equals(ns) && "entry".equals(name)) {
                        video = new ContentValues();
                        entryDepth = parser.getDepth();
                    } else if (video != null && YT.equals(ns) && "videoId".equals(name)) {
                        video.put("video_id", parser.nextText());
                    } else if (video != null && parser.getDepth() == entryDepth + 1 && ATOM.equals(ns) && "title".equals(name)) {
                        video.put("title", parser.nextText());
                    } else if (video != null && ATOM.equals(ns) && "published".equals(name)) {
                        video.put("pubdate", parser.nextText());
                    } else if (video != null && MEDIA.equals(ns) && "description".equals(name)) {
                        video.put("description", parser.nextText());
                    } else if (video != null && MEDIA.equals(ns) && "thumbnail".equals(name)) {
                        // ContentValues.put replaces the earlier value, so when an entry has
                        // several thumbnails, the last one's url wins.
                        video.put("thumb", parser.getAttributeValue(null, "url"));
                    }
                } else if (event == XmlPullParser.END_TAG && video != null && parser.getDepth() == entryDepth
                        && ATOM.equals(parser.getNamespace()) && "entry".equals(parser.getName())) {
                    // Entries without a videoId are dropped, because rows are keyed by it.
                    if (video.containsKey("video_id")) {
                        videos.add(video);
                    }
                    video = null;
                }
            }
        } finally {
            // The connection is released even when parsing throws.
            conn.disconnect();
        }
        return videos;
    }

    private void broadcast(String action, String url, boolean starting) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        // STARTING is true only for FEED_STARTING and false for FEED_PROCESSED.
        intent.putExtra("STARTING", starting);
        sendBroadcast(intent);
    }
}
