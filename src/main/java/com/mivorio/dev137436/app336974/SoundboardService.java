/*
 * Soundboard audio service built on AudioService. Start intents are matched by action string and
 * routed to the inherited play, pause, skip, stop, rewind and URL handlers. When the player is
 * prepared, the state moves to Playing and a notification is posted. A repeated play while already
 * playing seeks the clip back to the start before the base play runs. The progress, source, stop,
 * skip, rewind and pause callbacks do nothing here.
 */
package com.mivorio.dev137436.app336974;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder holding this service instance.
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer playbackPlayer)
    {
        // The state is set before the notification and the listener call. The notification text is
        // the track name with the playing string in parentheses, so a track named Bell shows as
        // Bell followed by that string in brackets.
        setPlaybackState(PlaybackState.Playing);
        showNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyPlaybackStarted();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is skipped. Actions are compared by exact string, so a missing or unknown
        // action matches no branch.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app336974.soundboard.action.PLAY".equals(action)) play(intent); else
            if ("com.mivorio.dev137436.app336974.soundboard.action.PAUSE".equals(action)) pause(true); else
            if ("com.mivorio.dev137436.app336974.soundboard.action.SKIP".equals(action)) skip(); else
            if ("com.mivorio.dev137436.app336974.soundboard.action.STOP".equals(action)) stop(); else
            if ("com.mivorio.dev137436.app336974.soundboard.action.REWIND".equals(action)) rewind(); else
            if ("com.mivorio.dev137436.app336974.soundboard.action.URL".equals(action)) playUrl(intent); else
            if ("com.mivorio.dev137436.app336974.soundboard.action.PAUSE_IF_PLAYING".equals(action)) pauseIfPlaying(); else
            if ("com.mivorio.dev137436.app336974.soundboard.action.PLAY_IF_PAUSED".equals(action)) playIfPaused(intent);
        }
        // With START_NOT_STICKY, a killed process does not get this service recreated until a new
        // start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent) {
        // The null check runs before supports(), so a missing controller just falls through to the
        // base play.
        if (playbackState == PlaybackState.Playing && controller != null && controller.supports(PlaybackCapabilities.Capability.SEEK_TO))
            controller.seekTo(0);
        super.play(intent);
    }

    //region Service Type

    @Override
    final int getServiceType()
    {
        return 1;
    }

    //endregion

    //region Playback Mode

    @Override
    final int getPlaybackMode()
    {
        return PLAYBACK_MODE_SINGLE;
    }

    //endregion

    //region Audio Focus

    @Override
    final void requestAudioFocus()
    {
        // focusState becomes Focused only when requestFocus returns true, so a refused request
        // leaves the state unchanged and the next call asks again.
        if (focusState != FocusState.Focused && focusManager != null) {
            if (focusManager.requestFocus(AudioManager.STREAM_MUSIC))
                focusState = FocusState.Focused;
        }
    }

    //endregion

    //region Actions

    @Override
    public final String getPlayAction()
    {
        // These action strings must stay equal to the ones matched in onStartCommand, or intents
        // sent with them would match no branch.
        return "com.mivorio.dev137436.app336974.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.mivorio.dev137436.app336974.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.mivorio.dev137436.app336974.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.mivorio.dev137436.app336974.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.mivorio.dev137436.app336974.soundboard.action.REWIND";
    }

    //endregion

    //region Events

    @Override
    protected final void onTrackProgress(String url, long position)
    {
        // Ignored
    }

    @Override
    protected final void onSourceChanged(String source)
    {
        // Ignored
    }

    @Override
    protected final void onPlaybackStopped()
    {
        // Ignored
    }

    @Override
    protected final void onPlaybackSkipped()
    {
        // Ignored
    }

    @Override
    protected final void onPlaybackRewound()
    {
        // Ignored
    }

    @Override
    protected final void onPlaybackPaused()
    {
        // Ignored
    }

    //endregion
}
