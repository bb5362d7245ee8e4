/*
 * Drives Radio56330_PlaylistManager as an IntentService under Robolectric, one intent per action,
 * and checks the status it records, the broadcasts it sends and the playlist it leaves as current.
 * Expanding builds a playlist from four resource arrays and can then save it to a file. Loading
 * reads that file back and judges it fresh or stale by a maximum age. Cancel and save cover the
 * failure paths. The current playlist is static state shared between tests, so the @Before method
 * resets it each time.
 */
package com.mivorio.dev137436.app336974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built from this prefix, while extras use EXTRA, which is a
     * different prefix.
     */
    static final String PREFIX = "com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev137436.app336974.PlaylistManager.extra.";
    private static final String FILE = "Radio56330_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every test starts from a playlist built with only this name set, so a playlist left current
     * by an earlier test cannot leak into the next one.
     */
    @Before
    public void placeholder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Radio56330/radio_playlist_336974_137436_56330";
        Radio56330_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    /**
     * Calling create() and then handleIntent() runs the service's work synchronously, so the
     * status and broadcasts can be checked as soon as this returns.
     */
    static Radio56330_PlaylistManager handle(Intent intent) {
        return Robolectric.buildIntentService(Radio56330_PlaylistManager.class, intent).create().handleIntent().get();
    }

    static Intent expandIntent(Context context) {
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Radio56330_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio56330_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio56330_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio56330_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio56330_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // This flag makes the manager also write FILE after expanding, which is why an expand is
        // followed by a PLAYLIST_SAVED broadcast and a SAVED status.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Radio56330_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /**
     * Turns each recorded broadcast into a short label: the action without its prefix, plus ":"
     * and the status extra when one is present. For example, a not-loaded broadcast with status
     * STALE becomes "PLAYLIST_NOT_LOADED:STALE".
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction().replace(PREFIX + "broadcast.", "")
                    + (intent.hasExtra(EXTRA + "STATUS") ? ":" + intent.getStringExtra(EXTRA + "STATUS") : ""));
        }
        return actions;
    }

    private PlaylistStatus status() {
        return Radio56330_PlaylistManager.readStatus(app);
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesThenLoadReadsItBack() {
        handle(expandIntent(app));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Radio56330_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Radio56330_track_titles);
        assertEquals(titles.length, expanded.size());
        assertEquals(titles[2], expanded.getItem(2).title);
        assertEquals(AudioItem.Type.ASSET, expanded.getItem(2).type);

        // Clearing both the current playlist and the recorded broadcasts makes the load that
        // follows the only source of each.
        Radio56330_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(app).clearBroadcastIntents();
        handle(loadIntent(Radio56330_PlaylistManager.DAY_IN_MILLIS));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        Playlist loaded = Radio56330_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.items, loaded.items);
        // The loaded items equal the expanded ones, and isSameAs also holds between the two
        // playlists.
        assertTrue(loaded.isSameAs(expanded));
    }

    @Test
    public void oldOrMissingFilesAreNotLoaded() throws Exception {
        handle(loadIntent(Radio56330_PlaylistManager.DAY_IN_MILLIS));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // At this point the current playlist is the one set by the @Before method, and it is
        // written out in the file format.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(Radio56330_PlaylistManager.getCurrentPlaylist());
        // The timestamp is set 25 hours back, more than DAY_IN_MILLIS, so a load with that limit
        // reports STALE. The load with a maximum age of 0 then succeeds, so 0 imposes no age
        // limit.
        file.timestamp = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            file.write(new DataOutputStream(out));
        }
        handle(loadIntent(Radio56330_PlaylistManager.DAY_IN_MILLIS));
        assertEquals(PlaylistStatus.STALE, status());
        handle(loadIntent(0));
        assertEquals(PlaylistStatus.FRESH, status());

        // A truncated JSON body makes loading fail with ERROR_LOADING. Afterwards the manager no
        // longer reports itself as loading or expanding.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":".getBytes());
        }
        handle(loadIntent(0));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertFalse(Radio56330_PlaylistManager.isLoadingOrExpanding(app));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:STALE",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts());
    }

    @Test
    public void cancelStopsALoad() {
        handle(expandIntent(app));
        shadowOf(app).clearBroadcastIntents();
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Radio56330_PlaylistManager.class);
        // The service is created without handling its intent, so the cancel can be delivered first
        // through onStartCommand. The load handled afterwards ends as CANCELLED_LOADING with an
        // ERROR broadcast instead of PLAYLIST_LOADED.
        Radio56330_PlaylistManager service = Robolectric.buildIntentService(Radio56330_PlaylistManager.class,
                loadIntent(0)).create().get();
        service.onStartCommand(cancel, 0, 1);
        service.onHandleIntent(loadIntent(0));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), broadcasts());
    }

    @Test
    public void saveWithoutAPlaylistFails() {
        Radio56330_PlaylistManager.setCurrentPlaylist(null);
        Intent save = new Intent(PREFIX + "action.SAVE", null, app, Radio56330_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        handle(save);
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(List.of("ERROR:ERROR_SAVING"), broadcasts());

        // With no current playlist, expanding also fails, reported as ERROR_EXPANDING, and no
        // playlist becomes current.
        handle(expandIntent(app));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertNull(Radio56330_PlaylistManager.getCurrentPlaylist());
    }
}
