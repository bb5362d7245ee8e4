/*
 * Runs one MediaPlayer at a time for the playlist the bound activity sets, driven by action
 * intents through onStartCommand. startItem releases any old player, sets the source and prepares
 * it asynchronously. onPrepared then starts it in the foreground with audio focus, and a
 * main-thread ticker reports the position each second. Every state change goes through
 * setPlaybackState, which mirrors the state into the playlist and broadcasts it. Paused keeps the
 * player, while Stopped always releases it.
 */
package com.mivorio.dev137436.app336974;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the current playlist's tracks, started by intents and bound by the activity. Each change
 * of state goes out as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NoFocus, Focused }

    private static final String ACTION = "com.mivorio.dev137436.app336974.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev137436.app336974.broadcast.";
    private static final String EXTRA = "com.mivorio.dev137436.app336974.extra.";
    private static final String CHANNEL_ID = "playback";
    /**
     * The notification id is this plus getServiceType(), 1 + 0 = 1 here. startForeground and the
     * paused notification share it, so one notification replaces the other.
     */
    private static final int NOTIFICATION_ID = 1;
    /** Completion moves on through the playlist. */
    static final int PLAYBACK_MODE_PLAYLIST = 0;
    /** Completion ends a single sound. */
    static final int PLAYBACK_MODE_SINGLE = 2;

    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Kept between requests. PLAY and PLAY_IF_PAUSED replace it only when their intent carries
     * PLAYER_TYPE, and every state broadcast reports it.
     */
    public int playerType;
    FocusState focusState = FocusState.NoFocus;
    FocusManager focusManager;
    Controller controller;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean autoResume = true;
    /**
     * Set by pause: true only for a pause the user did not ask for while autoResume is on. It is
     * read when audio focus comes back.
     */
    private boolean resumeOnFocusGain;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1000 ms only while a track is playing, so it stops on its own after a
     * pause or stop; releasePlayer also removes it.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing && currentItem != null) {
                onTrackProgress(currentItem.uri, getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new FocusManager();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an unknown action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) play(intent); else
            if (getPauseAction().equals(action)) pause(true); else
            if (getStopAction().equals(action)) stop(); else
            if (getSkipAction().equals(action)) skip(); else
            if (getRewindAction().equals(action)) rewind(); else
            if (getNextAction().equals(action)) next(); else
            if (getPreviousAction().equals(action)) previous(); else
            if ((ACTION + "URL").equals(action)) playUrl(intent); else
            if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) pauseIfPlaying(); else
            if ((ACTION + "PLAY_IF_PAUSED").equals(action)) playIfPaused(intent);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    //region Actions

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    //endregion

    //region Playback

    /**
     * Plays the playlist's track at the TRACK_INDEX extra, by default the current one; a paused
     * track resumes and a playing one goes on.
     */
    void play(Intent intent) {
        // The player type is read before the playlist check, so it is kept even when there is
        // nothing to play.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        AudioItem item = playlist.getItem(index);
        // Asking for the track already loaded does not restart it. A paused track resumes, a
        // preparing or playing one is left alone, and only a stopped one starts again. With track
        // 2 playing, PLAY with TRACK_INDEX 2 does nothing, while TRACK_INDEX 3 moves to track 3.
        if (item != null && item.equals(currentItem) && playlist.isCurrentIndex(index)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
                return;
            }
            if (playbackState != PlaybackState.Stopped) {
                return;
            }
        }
        playlist.setCurrentIndex(index);
        // A null item from getItem makes startItem stop playback.
        startItem(item);
    }

    /** Plays the intent's data URI, apart from the playlist. */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = uri.toString();
            // The playlist index is left as it is. When this track ends, onCompletion finds it is
            // not the playlist's current item and stops.
            builder.title = uri.getLastPathSegment();
            startItem(builder.build());
        }
    }

    /** Pauses; a pause the user asked for is not undone when audio focus comes back. */
    void pause(boolean byUser) {
        // Does nothing unless a track is playing. The player is paused, not released, so resume
        // carries on from the same position.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            // A transient focus loss with autoResume on sets this true; a user pause or a
            // permanent focus loss sets it false.
            resumeOnFocusGain = !byUser && autoResume;
            setPlaybackState(PlaybackState.Paused);
            // The notification stays, no longer ongoing, saying playback is paused.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID + getServiceType(),
                    buildNotification(getString(R.string.audio_notification_paused, getTrackName()), false));
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        resume();
    }

    private void resume() {
        // Only a paused track resumes; the state becomes Playing before the player starts again.
        if (playbackState == PlaybackState.Paused) {
            setPlaybackState(PlaybackState.Playing);
            showNotification(getNowPlayingText());
            notifyPlaybackStarted();
        }
    }

    /** Stops playing and lets the service end once nothing is bound to it. */
    void stop() {
        stopPlayback();
        stopSelf();
    }

    public void stopPlayback() {
        // The player is released even when already stopped, but the Stopped broadcast and
        // stopForeground happen only on a real change of state.
        releasePlayer();
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            stopForeground(true);
            onPlaybackStopped();
        }
    }

    void skip() {
        next();
    }

    void next() {
        // TRACK_CHANGED is sent and the playlist's current item started only when playlist.next
        // returns true.
        if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
            onPlaybackSkipped();
            startItem(playlist.getCurrentItem());
        }
    }

    void previous() {
        if (playlist != null && playlist.previous()) {
            onPlaybackSkipped();
            startItem(playlist.getCurrentItem());
        }
    }

    /** Starts the track again from its beginning. */
    void rewind() {
        // Seeking needs a loaded source that is not a live stream. Otherwise the current track is
        // loaded again from the start, and with no current track nothing happens.
        if (controller != null && controller.supports(PlaybackCapabilities.Capability.SEEK_TO)) {
            controller.seekTo(0);
            onPlaybackRewound();
        } else if (currentItem != null) {
            startItem(currentItem);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        // The controller wraps the released player, so it goes with it, and rewind then falls back
        // to reloading the track.
        controller = null;
    }

    private void startItem(AudioItem item) {
        // Releasing first keeps at most one MediaPlayer alive.
        releasePlayer();
        if (item == null) {
            stopPlayback();
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        controller = new Controller(player, item);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset names are resolved inside the playlist's folder when it has one. Folder
                // music and uri a.mp3 open music/a.mp3, while a null or empty folder opens a.mp3.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync, so onPrepared's change to Playing comes
            // after it.
            setPlaybackState(PlaybackState.Preparing);
            onSourceChanged(item.uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            broadcastError(e.getMessage());
            stopPlayback();
        }
    }

    @Override
    public void onPrepared(MediaPlayer playbackPlayer) {
        setPlaybackState(PlaybackState.Playing);
        showNotification(getNowPlayingText());
        notifyPlaybackStarted();
    }

    /** Starts the prepared player with audio focus, and its progress reports. */
    void notifyPlaybackStarted() {
        // Playback starts whether or not focus is granted; the result only sets focusState.
        requestAudioFocus();
        if (player != null) {
            player.start();
        }
        // Removing before posting keeps a single ticker chain running, even after repeated starts.
        handler.removeCallbacks(progressTicker);
        handler.post(progressTicker);
    }

    /** A track that ended moves on by the playlist's rules, unless a single sound was playing. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist advances only when the finished track is still its current item. A track
        // from playUrl, or one the playlist has moved past, ends playback instead.
        if (getPlaybackMode() != PLAYBACK_MODE_SINGLE && playlist != null
                && currentItem != null && currentItem.equals(playlist.getCurrentItem())
                && playlist.next(Playlist.Trigger.AUTOMATIC)) {
            startItem(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        broadcastError(getString(R.string.audio_error, what, extra));
        stopPlayback();
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    //endregion

    //region State

    final void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // The broadcast carries the state's enum name, the player type and the current item as a
        // Parcelable; the item is null before any track has been loaded.
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether the track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean isTrackLoaded() {
        return player != null && playbackState != PlaybackState.Stopped;
    }

    /** The playback position in milliseconds, or -1 when nothing is loaded. */
    public int getPosition() {
        // Also -1 while preparing, before the player has a position to report.
        return player != null && playbackState != PlaybackState.Preparing ? player.getCurrentPosition() : -1;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && isTrackLoaded() ? getTrackName() : getString(R.string.no_track);
    }

    String getTrackName() {
        if (currentItem == null) {
            return "";
        }
        // An empty or null title falls back to the uri's last path segment, which may itself be
        // null.
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : Uri.parse(currentItem.uri).getLastPathSegment();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Whether a pause for a passing loss of audio focus ends when the focus comes back. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Returns 0 here. The value is added to NOTIFICATION_ID, and subclasses in this package can
     * override it.
     */
    int getServiceType() {
        return 0;
    }

    /**
     * Always playlist mode here. A subclass returning PLAYBACK_MODE_SINGLE makes onCompletion stop
     * instead of advancing.
     */
    int getPlaybackMode() {
        return PLAYBACK_MODE_PLAYLIST;
    }

    //endregion

    //region Audio Focus

    void requestAudioFocus() {
        // Asks only when focus is not held, and focusState becomes Focused only when the request
        // is granted.
        if (focusState != FocusState.Focused && focusManager != null) {
            if (focusManager.requestFocus(AudioManager.STREAM_MUSIC))
                focusState = FocusState.Focused;
        }
    }

    /** Asks the platform for audio focus and follows its changes. */
    final class FocusManager implements AudioManager.OnAudioFocusChangeListener {
        boolean requestFocus(int stream) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // GAIN resumes only a pause that was not the user's. Every other change, transient or
            // permanent, pauses playback. A permanent AUDIOFOCUS_LOSS counts as a user pause, so a
            // later GAIN does not resume it; a transient loss with autoResume on is resumed.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (resumeOnFocusGain) {
                    resume();
                }
            } else {
                focusState = FocusState.NoFocus;
                pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    }

    /** What the loaded source can do, and seeking in it. */
    static final class Controller implements PlaybackCapabilities {
        private final MediaPlayer player;
        private final AudioItem item;

        Controller(MediaPlayer player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public boolean supports(Capability capability) {
            // Seeking is the only capability, and a live stream does not have it.
            return capability == Capability.SEEK_TO && !item.type.isLiveStream();
        }

        void seekTo(int millis) {
            player.seekTo(millis);
        }
    }

    //endregion

    //region Notification

    /** Shows an ongoing notification with the text while playing. */
    void showNotification(String text) {
        startForeground(NOTIFICATION_ID + getServiceType(), buildNotification(text, true));
    }

    private Notification buildNotification(String text, boolean ongoing) {
        Notification.Builder builder;
        // From Android O a notification needs a channel. Creating one with an existing id keeps a
        // single channel, so the channel is created again on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(ongoing)
                .build();
    }

    //endregion

    //region Events

    protected void onTrackProgress(String url, long position) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", (int) position);
        sendBroadcast(intent);
    }

    protected void onSourceChanged(String source) {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        // The text is the track name, not the source passed in.
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackName());
        sendBroadcast(intent);
    }

    /**
     * Empty hook for subclasses; stopPlayback calls it after the Stopped broadcast.
     */
    protected void onPlaybackStopped() {
    }

    protected void onPlaybackSkipped() {
        sendBroadcast(broadcast("TRACK_CHANGED"));
    }

    protected void onPlaybackRewound() {
        // Reports position 0 at once rather than waiting for the next tick.
        onTrackProgress(currentItem.uri, 0);
    }

    protected void onPlaybackPaused() {
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    //endregion
}
