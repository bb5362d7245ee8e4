/*
 * Runs ChannelActivity against a local HTTP server that serves an Atom feed of video entries. It
 * checks fetching, reuse of stored videos, refresh, server errors and channel storage. Before each
 * test, serve starts the server on a free port. Its handler counts fetches, records the request
 * URI and answers with whatever feed and status the test last set. start launches the activity
 * with the feed URL as its data and then calls host.settle before anything is checked. rows reads
 * the title and description text back from the visible list.
 */
package com.mivorio.dev137436.app336974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityBaseTest {
    /**
     * This is the broadcast action counted by processed().
     */
    private static final String PROCESSED = "com.mivorio.dev137436.app336974.intent.action.FEED_PROCESSED";
    private HttpServer server;
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * The test thread writes these fields and the server's handler thread reads them, hence
     * volatile.
     */
    private volatile String feed;
    private volatile int status = 200;
    private volatile String lastFetched;
    private AppHost host;

    private static String entry(String id, String title) {
        // The published day of month is the id's length: 1 for "a" and 2 for "bb". That day is how
        // the expected rows tell the two entries apart.
        return "<entry><id>yt:video:" + id + "</id><yt:videoId>" + id + "</yt:videoId><title>" + title + "</title>"
                + "<published>2026-12-0" + id.length() + "T10:00:00+00:00</published>"
                + "<media:group><media:title>" + title + "</media:title>"
                + "<media:thumbnail url=\"http://127.0.0.1/" + id + ".jpg\" width=\"480\" height=\"360\"/>"
                + "<media:description>About " + title + "</media:description></media:group></entry>";
    }

    private static String feed(String... entries) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" "
                + "xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Channel</title>" + String.join("", entries) + "</feed>";
    }

    @Before
    public void serve() throws Exception {
        feed = feed(entry("a", "First video"), entry("bb", "Second video"));
        // Port 0 lets the system pick a free port, which start reads back. A backlog of 0 takes
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            fetches.incrementAndGet();
            lastFetched = exchange.getRequestURI().toString();
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which is used for any status other
            // than 200. A 200 response sends the exact UTF-8 byte count.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = new AppHost();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private ActivityController<ChannelActivity> start() throws Exception {
        return start("/feed.xml");
    }

    private ActivityController<ChannelActivity> start(String feedPath) throws Exception {
        Intent intent = new Intent(host.app, ChannelActivity.class)
                .setData(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + feedPath));
        // setup drives the activity through create, start and resume, and only then is background
        // work settled.
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class, intent).setup();
        host.settle();
        return controller;
    }

    private static List<String> rows(ChannelActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row joins the two texts with a space. The expected strings show that
            // row_description holds the entry's published time, not its media description.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.row_description)).getText());
        }
        return rows;
    }

    private long processed() {
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> PROCESSED.equals(i.getAction())).count();
    }

    @Test
    public void theChannelsVideosAreFetchedOnceInFiveMinutesOrOnRefresh() throws Exception {
        ChannelActivity first = start().get();
        assertEquals(List.of("First video 2026-12-01T10:00:00+00:00", "Second video 2026-12-02T10:00:00+00:00"), rows(first));
        assertEquals(1, fetches.get());

        // A second screen opened right away reuses the stored videos: the fetch count stays 1, yet
        // both rows show.
        ChannelActivity second = start().get();
        assertEquals(1, fetches.get());
        assertEquals(2, rows(second).size());

        feed = feed(entry("bb", "Second video, renamed"));
        shadowOf(second).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(2, fetches.get());
        // After a refresh, the list holds only the renamed entry; entry "a", which left the feed,
        // has left the rows too.
        assertEquals(List.of("Second video, renamed 2026-12-02T10:00:00+00:00"), rows(second));
    }

    @Test
    public void aScreenBackInFrontRefreshesItsOwnChannel() throws Exception {
        ActivityController<ChannelActivity> first = start();
        first.pause().stop();
        // A screen for another channel runs in between. lastFetched holds both path and query, so
        // the bare path proves that the first screen refreshed its own feed.
        start("/feed.xml?channel=other").pause().stop();
        first.restart().start().resume();
        shadowOf(first.get()).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals("/feed.xml", lastFetched);
    }

    @Test
    public void aServerErrorEndsTheRefreshAndKeepsTheVideos() throws Exception {
        ChannelActivity activity = start().get();
        status = 500;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(2, fetches.get());
        // There are two processed broadcasts, one for the first load and one for the failed
        // refresh. So the 500 response still ends the refresh, and the stored rows survive.
        assertEquals(2, processed());
        assertEquals(2, rows(activity).size());
    }

    @Test
    public void aChannelIsStoredOnce() {
        ContentValues values = new ContentValues();
        values.put("title", "Channel");
        values.put("link", "http://127.0.0.1/feed.xml");
        Uri first = host.app.getContentResolver().insert(FeedContract.Channels.CONTENT_URI, values);
        Uri again = host.app.getContentResolver().insert(FeedContract.Channels.CONTENT_URI, values);
        // Inserting the same link twice is expected to give back the same row URI, while a
        // different link gives a new row.
        assertEquals(first, again);
        values.put("link", "http://127.0.0.1/other.xml");
        assertTrue(!first.equals(host.app.getContentResolver().insert(FeedContract.Channels.CONTENT_URI, values)));
    }
}
