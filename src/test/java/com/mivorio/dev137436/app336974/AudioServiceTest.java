/*
 * Tests the audio service and its soundboard subclass by reaching each instance through its
 * LocalBinder, with no Android binding. Commands arrive as intents passed straight to
 * onStartCommand. ShadowMediaPlayer gives each player media info of 5000 ms, so idling the main
 * looper for set spans moves playback, completion and scheduled errors forward in fake time.
 * Results are read from broadcasts, notifications, audio focus state and the service's getters.
 */
package com.mivorio.dev137436.app336974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String ACTION = "com.mivorio.dev137436.app336974.audio.action.";
    static final String EXTRA = "com.mivorio.dev137436.app336974.extra.";
    static final String BROADCAST = "com.mivorio.dev137436.app336974.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /**
     * A duration of 5000 ms with no preparation delay. A test may schedule an error on it before
     * playing.
     */
    private ShadowMediaPlayer.MediaInfo mediaInfo = new ShadowMediaPlayer.MediaInfo(5000, 0);

    @Before
    public void media() {
        // Every data source set on a player gets this same media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Builds and creates the service, then takes the service out of the LocalBinder that onBind
     * returns and casts it to the requested class.
     */
    static <S extends AudioService> S bind(Class<S> serviceClass) {
        return serviceClass.cast(((LocalBinder<?>) Robolectric.buildService(serviceClass).create()
                .get().onBind(new Intent())).service.get());
    }

    /**
     * A PLAY intent for one playlist index; PLAYER_TYPE is always 3 here.
     */
    static Intent play(int index) {
        return new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 3);
    }

    /**
     * Turns each broadcast into its action suffix plus any STATE and NOW_PLAYING_TEXT extras,
     * giving for example STATE_CHANGED:Playing. It drops POSITION_CHANGED and clears the list, so
     * each call returns only what was sent since the last call.
     */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String name = intent.getAction().replace(BROADCAST, "");
            if (intent.hasExtra(EXTRA + "STATE")) name += ":" + intent.getStringExtra(EXTRA + "STATE");
            if (intent.hasExtra(EXTRA + "NOW_PLAYING_TEXT")) name += ":" + intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
            if (!name.startsWith("POSITION_CHANGED")) names.add(name);
        }
        shadowOf(app).clearBroadcastIntents();
        return names;
    }

    /**
     * Moves the main looper's clock forward by the given time and runs everything that falls due;
     * idle(0) runs only what is due now.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsPausesResumesAndStopsATrack() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(PlaylistTest.playlist("p", 3));
        service.onStartCommand(play(1), 0, 1);
        // With no preparation delay, a single idle completes preparation and starts playback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Track 1", "STATE_CHANGED:Playing"), broadcasts());
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isStreaming() && service.isTrackLoaded());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // After 1500 ms of fake time the position must be past 1000 ms.
        idle(1500);
        assertTrue(service.getPosition() >= 1000);

        service.onStartCommand(new Intent(ACTION + "PAUSE"), 0, 2);
        assertTrue(service.isPaused());
        int paused = service.getPosition();
        // While paused, another 1500 ms leaves the position unchanged.
        idle(1500);
        assertEquals(paused, service.getPosition());
        // PLAY for the same index while paused resumes the track, so only Paused and Playing are
        // broadcast.
        service.onStartCommand(play(1), 0, 3);
        assertTrue(service.isPlaying());
        assertEquals(List.of("STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), broadcasts());

        service.onStartCommand(new Intent(ACTION + "STOP"), 0, 4);
        assertTrue(service.isStopped());
        // A stopped service reports position -1 and the no_track text.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(List.of("STATE_CHANGED:Stopped"), broadcasts());
    }

    @Test
    public void completionMovesOnByThePlaylistsRules() {
        AudioService service = bind(AudioService.class);
        Playlist playlist = PlaylistTest.playlist("p", 3);
        service.setPlaylist(playlist);
        service.onStartCommand(play(1), 0, 1);
        // 5100 ms passes the end of the 5000 ms track, so completion moves from index 1 to 2.
        idle(5100);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Track 2", service.getCurrentItem().title);

        // ONE_TRACK replays index 2 when it completes again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(5100);
        assertEquals("Track 2", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, finishing the last of three tracks stops playback and leaves the index
        // at 2.
        idle(5100);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aMediaPlayerErrorIsBroadcast() {
        // The player fails 100 ms in, and the service formats its what and extra codes into the
        // audio_error string.
        mediaInfo.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        AudioService service = bind(AudioService.class);
        service.setPlaylist(PlaylistTest.playlist("p", 3));
        service.onStartCommand(play(0), 0, 1);
        idle(500);
        List<Intent> errors = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((BROADCAST + "ERROR").equals(intent.getAction())) errors.add(intent);
        }
        assertEquals(1, errors.size());
        assertEquals(app.getString(R.string.audio_error, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO),
                errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void anAssetPlaysFromTheAppsAssets() {
        AudioService service = bind(AudioService.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // silence.wav plays from the assets. missing.wav is not found, so playing it stops the
        // service with an ERROR broadcast.
        Playlist playlist = builder.addTracks(new String[]{"silence.wav", "missing.wav"},
                new String[]{"Silence", "Missing"}, new String[]{"", ""}, new String[]{"ASSET", "ASSET"}).build();
        service.setPlaylist(playlist);
        service.onStartCommand(play(0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        // A track from the assets does not count as streaming.
        assertFalse(service.isStreaming());

        service.onStartCommand(play(1), 0, 2);
        assertTrue(service.isStopped());
        assertTrue(broadcasts().contains("ERROR"));
    }

    @Test
    public void soundboardActionsReachTheirBehaviour() {
        SoundboardService service = bind(SoundboardService.class);
        Playlist playlist = PlaylistTest.playlist("p", 3);
        service.setPlaylist(playlist);
        String prefix = "com.mivorio.dev137436.app336974.soundboard.action.";

        // Soundboard commands use their own action prefix, and the PLAY intent still carries the
        // track index.
        service.onStartCommand(play(0).setAction(prefix + "PLAY"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Track 0 (playing)", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        idle(2000);
        // Playing the same sound again restarts it. After idle(0) the position is back under 1000
        // ms instead of past 2000.
        service.onStartCommand(play(0).setAction(prefix + "PLAY"), 0, 2);
        idle(0);
        assertTrue(service.getPosition() < 1000);

        service.onStartCommand(new Intent(prefix + "PAUSE"), 0, 3);
        assertTrue(service.isPaused());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // While paused, the notification stays but is no longer ongoing, and its text comes from
        // audio_notification_paused.
        Notification paused = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.audio_notification_paused, "Track 0"), paused.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);
        // The IF_ actions act only in the matching state, and here each one switches between
        // playing and paused.
        service.onStartCommand(new Intent(prefix + "PLAY_IF_PAUSED"), 0, 4);
        assertTrue(service.isPlaying());
        service.onStartCommand(new Intent(prefix + "PAUSE_IF_PLAYING"), 0, 5);
        assertTrue(service.isPaused());
        service.onStartCommand(new Intent(prefix + "SKIP"), 0, 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Track 1", service.getCurrentItem().title);
        idle(2000);
        // After 2000 ms of play, REWIND brings the position back under 1000 ms.
        service.onStartCommand(new Intent(prefix + "REWIND"), 0, 7);
        idle(0);
        assertTrue(service.getPosition() < 1000);
        // URL makes the intent's data URI the current item and plays it.
        service.onStartCommand(new Intent(prefix + "URL", Uri.parse("http://localhost/other.mp3")), 0, 8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost/other.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        service.onStartCommand(new Intent(prefix + "STOP"), 0, 9);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // A single sound ends without moving on through the playlist.
        service.onStartCommand(play(1).setAction(prefix + "PLAY"), 0, 10);
        // 100 ms in, the sound's notification shows. Once the 5000 ms track ends, the service
        // stops at index 1 and removes both the foreground state and the notification.
        idle(100);
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
        idle(5000);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void soundboardRetriesAudioFocusAfterARefusal() {
        AudioManager audioManager = (AudioManager) app.getSystemService(AudioManager.class);
        // The first request is refused and focusState stays NoFocus. The second, after the shadow
        // is switched to GRANTED, reaches Focused, so the request is made again.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        SoundboardService service = bind(SoundboardService.class);
        service.requestAudioFocus();
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        service.requestAudioFocus();
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        assertNotNull(shadowOf(audioManager).getLastAudioFocusRequest());
    }

    @Test
    public void interstitialReceiverRecordsTheItemOfTheFirstPause() {
        InterstitialHelperBase.register(app);
        // Registering the receiver and setting awaitingItem makes it wait for a pause to record an
        // item.
        InterstitialHelperBase.awaitingItem = true;
        AudioService service = bind(AudioService.class);
        service.setPlaylist(PlaylistTest.playlist("p", 3));
        service.onStartCommand(play(1), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Starting playback alone records nothing.
        assertNull(InterstitialHelperBase.currentItem);
        service.onStartCommand(new Intent(ACTION + "PAUSE"), 0, 2);
        service.onStartCommand(play(2), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(new Intent(ACTION + "PAUSE"), 0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        // The item recorded is track 1, from the first pause, though track 2 was paused later, and
        // awaitingItem is cleared.
        assertEquals("Track 1", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingItem);
        InterstitialHelperBase.unregister(app);
    }
}
