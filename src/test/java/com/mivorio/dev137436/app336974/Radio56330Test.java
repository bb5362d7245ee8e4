/*
 * Drives the Radio56330 activity end to end under Robolectric, checking the station list, the
 * playback controls, the shuffle and repeat state, the playlist refresh and the track info dialog.
 * Assertions read the app, audioService and cacheService fields of an AppHost. Each test launches
 * through launch(), and each click is followed by host.settle(). rows() reads the list as titles,
 * with "*" marking the selected row. Two tests serve their stations from a local HttpServer whose
 * status page counts fetches and can fail on demand.
 */
package com.mivorio.dev137436.app336974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Radio56330Test {
    /**
     * Names the shared preferences where the activity stores PLAYLIST_MODE and REPEAT_MODE.
     */
    private static final String PLAYBACK_STATE = "com.mivorio.dev137436.app336974.AudioActivity";
    private AppHost host;
    private ActivityController<Radio56330> controller;
    private Radio56330 activity;
    private HttpServer server;
    /**
     * statusPageFetches counts requests to the status page. statusPageCode is volatile because the
     * server's handler thread reads it while the test thread sets it.
     */
    private final AtomicInteger statusPageFetches = new AtomicInteger();
    private volatile int statusPageCode = 200;

    @Before
    public void media() {
        // Every media source reports a duration of 60000 ms and no preparation delay, so playback
        // can start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * A test may create host itself before launching, to prepare files in its app first, and
     * launch() keeps that host.
     */
    private void launch() throws Exception {
        if (host == null) host = new AppHost();
        controller = Robolectric.buildActivity(Radio56330.class).setup();
        activity = controller.get();
        host.settle();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Only the attached children are read. A selected row appears with a star, as in "Morning
     * Show*".
     */
    private List<String> rows() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText() + (row.isSelected() ? "*" : ""));
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void theRowsShowTheStationsOfTheArrays() throws Exception {
        // A cold start: the cache file on storage marks a station cached and playing, its file gone.
        String show = "http://localhost:8000/files/morning-show.mp3";
        host = new AppHost();
        AudioCacheMap saved = new AudioCacheMap();
        saved.setPath(show, "/gone/morning-show.mp3");
        saved.setDownloaded(show, true);
        saved.setStatus(show, CacheItem.Status.PLAYING);
        // The map is written as JSON to the cache file before launch, so the app starts with an
        // entry that is downloaded and playing but whose file does not exist. After launch it must
        // be reported as not cached and STOPPED.
        Files.writeString(host.app.getFileStreamPath("Radio56330_cache.dat").toPath(), saved.toJson());
        launch();
        // On launch the first row is selected.
        assertEquals(List.of("Local Live*", "Morning Show", "Silence"), rows());
        assertFalse(host.cacheService.isCached(show));
        assertEquals(CacheItem.Status.STOPPED, host.cacheService.getStatus(show));
        assertEquals("Radio", ((android.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertTrue(activity.getFileStreamPath("Radio56330_playlist.json").exists());
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());

        // Coming back, the saved playlist is loaded again.
        controller.stop().restart().start();
        // Restarting starts the manager's LOAD action exactly once, and after settling the rows
        // are unchanged.
        assertEquals(1, shadowOf(host.app).getAllStartedServices().stream().filter(intent ->
                "com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.action.LOAD".equals(intent.getAction())).count());
        host.settle();
        assertEquals(List.of("Local Live*", "Morning Show", "Silence"), rows());

        // A new process: the saved playlist arrives before the cache file is loaded.
        controller.pause().stop().destroy();
        // A fresh AppHost starts with no state, and the stale entry must be demoted on this path
        // too.
        host = new AppHost();
        launch();
        assertFalse(host.cacheService.isCached(show));
        assertEquals(CacheItem.Status.STOPPED, host.cacheService.getStatus(show));
    }

    @Test
    public void aTappedRowPlaysThenPausesWithABlinkingTime() throws Exception {
        launch();
        list().getChildAt(1).performClick();
        // Tapping row 1 starts the audio service with its play action and the tapped index in
        // TRACK_INDEX. The intent is peeked before settle().
        Intent play = shadowOf(host.app).peekNextStartedService();
        assertEquals(host.audioService.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra("com.mivorio.dev137436.app336974.extra.TRACK_INDEX", -1));
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Morning Show", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(List.of("Local Live", "Morning Show*", "Silence"), rows());
        // 2100 ms of main-looper time shows as "0:02" on the current-time view.
        shadowOf(Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time is hidden after 500 ms and shown again after another 500
        // ms, so it blinks every half second.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.stop);
        assertTrue(host.audioService.isStopped());
        // Stopping clears the track title to an empty string.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void prevAndNextMoveTheSelection() throws Exception {
        launch();
        // Two nexts from row 0 select row 2, and prev then selects row 1, which matches the
        // service's current index.
        click(R.id.next);
        click(R.id.next);
        assertEquals(List.of("Local Live", "Morning Show", "Silence*"), rows());
        click(R.id.prev);
        assertEquals(List.of("Local Live", "Morning Show*", "Silence"), rows());
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleAndAreSaved() throws Exception {
        launch();
        SharedPreferences prefs = activity.getSharedPreferences(PLAYBACK_STATE, Context.MODE_PRIVATE);
        // Each click toggles between SHUFFLE and SEQUENTIAL, shows a toast with the new state, and
        // stores it under PLAYLIST_MODE.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        String[] toasts = {activity.getString(R.string.repeating_current_song),
                activity.getString(R.string.repeating_all_songs), activity.getString(R.string.repeat_is_off)};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Repeat cycles through ONE_TRACK, ALL_TRACKS and OFF in that order, each with its own
        // toast and stored under REPEAT_MODE.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
        }

        // Repeat all is read back when the activity starts again.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        // From OFF, the two clicks above reach ALL_TRACKS. After the relaunch, one more click
        // shows "repeat is off", which in this cycle follows only ALL_TRACKS.
        controller.pause().stop().destroy();
        launch();
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistThroughTheManager() throws Exception {
        launch();
        // Deleting the saved file first means its existence after the refresh shows that the
        // refresh wrote it.
        activity.deleteFile("Radio56330_playlist.json");
        // The refresh menu item starts the manager's EXPAND action. After settling, the status is
        // SAVED and the list has three rows.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals("com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.action.EXPAND",
                shadowOf(host.app).peekNextStartedService().getAction());
        host.settle();
        assertEquals(PlaylistStatus.SAVED, Radio56330_PlaylistManager.readStatus(activity));
        assertTrue(activity.getFileStreamPath("Radio56330_playlist.json").exists());
        assertEquals(3, rows().size());
    }

    /** Saves a playlist whose stations are on a local server, for the app to load. */
    private String serveStations() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusPageFetches.incrementAndGet();
            // The stream's info dialog shows "Band - Song, Live" and a bitrate of 128, both taken
            // from this body.
            byte[] page = "<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>".getBytes();
            // For a non-200 code, a length of -1 sends no body.
            exchange.sendResponseHeaders(statusPageCode, statusPageCode == 200 ? page.length : -1);
            if (statusPageCode == 200) exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                org.robolectric.RuntimeEnvironment.getApplication());
        builder.name = "Radio56330/radio_playlist_336974_137436_56330";
        // Four stations: a live stream at the server root, a file on the server, and two assets,
        // the last of which the app cannot open.
        builder.addTracks(new String[]{base, base + "show.mp3", "silence.wav", "gone.wav"},
                new String[]{"Local Live", "Morning Show", "Silence", "Gone"},
                new String[]{"Live", "A show", "Quiet", "Not shipped"}, new String[]{"LIVE_STREAM", "FILE", "ASSET", "ASSET"});
        // Writing the playlist file before launch makes the activity list these four stations
        // instead of the three from the resource arrays.
        try (OutputStream out = org.robolectric.RuntimeEnvironment.getApplication()
                .openFileOutput("Radio56330_playlist.json", Context.MODE_PRIVATE)) {
            new Playlist.PlaylistFile(builder.build()).write(new DataOutputStream(out));
        }
        return base;
    }

    /** Chooses Track info in a row's context menu, and returns the info dialog that shows. */
    private Dialog trackInfo(int row) throws Exception {
        // A long click opens the row's context menu, whose item 0 must be Track info.
        list().getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.audio_context_menu_track_info),
                menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null for a hidden field, so assertions can tell an absent field from an empty one.
     */
    private static String field(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsForAStreamAFileAndAnAsset() throws Exception {
        String base = serveStations();
        // Artist metadata registered for the show's URL is what the file's dialog shows as "The
        // Hosts".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "show.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        launch();
        assertEquals(List.of("Local Live*", "Morning Show", "Silence", "Gone"), rows());
        String sep = System.getProperty("line.separator");

        Dialog stream = trackInfo(0);
        // The station title and the status page's song are joined by two line separators.
        assertEquals("Local Live" + sep + sep + "Band - Song, Live", field(stream, R.id.title_text));
        assertTrue(field(stream, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertEquals("Live", field(stream, R.id.description_text));
        stream.dismiss();

        Dialog file = trackInfo(1);
        assertEquals("Morning Show", field(file, R.id.title_text));
        assertEquals("The Hosts", field(file, R.id.artist_text));
        // A file track has no status-page field, so that view is hidden.
        assertEquals(null, field(file, R.id.shoutcast_text));
        file.dismiss();

        Dialog asset = trackInfo(2);
        assertEquals("Silence", field(asset, R.id.title_text));
        assertEquals("Quiet", field(asset, R.id.description_text));
        assertEquals(null, field(asset, R.id.artist_text));
        asset.dismiss();

        // An asset that can't be opened shows its own title and description.
        Dialog gone = trackInfo(3);
        assertEquals("Gone", field(gone, R.id.title_text));
        assertEquals("Not shipped", field(gone, R.id.description_text));
    }

    @Test
    public void aFailedStatusPageIsNotFetchedTwice() throws Exception {
        serveStations();
        // The status page answers 404 before launch. Both dialogs show only the title, and the
        // page is fetched a single time, so the failure is remembered rather than retried.
        statusPageCode = 404;
        launch();
        Dialog first = trackInfo(0);
        assertEquals("Local Live", field(first, R.id.title_text));
        first.dismiss();
        Dialog second = trackInfo(0);
        assertEquals("Local Live", field(second, R.id.title_text));
        assertEquals(1, statusPageFetches.get());
    }
}
