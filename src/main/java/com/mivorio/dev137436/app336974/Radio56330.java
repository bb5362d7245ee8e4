/*
 * Shows a radio playlist and controls playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies of the tracks. The playlist is built at once from
 * four parallel resource arrays or, when Playlist.isExpandable says so, loaded and expanded by
 * Radio56330_PlaylistManager, which is started by intent and answers by broadcast. Both services
 * are bound and the four receivers registered in onStart, then released in onStop. The click, menu
 * and receiver handlers share the playlist, audioService and audioCacheService fields, and a
 * background CacheSyncTask reconciles cache status with the service's current track. Tone requests
 * pass through the write-settings screen and the storage permission before SetRingtoneService
 * starts.
 */
package com.mivorio.dev137436.app336974;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener for the transport and mode controls and the row tap and
 * row context menu listener for the list; it is passed to the PlaylistAdapter in
 * updatePlaylistView.
 */
public class Radio56330 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    // Constants
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Context menu group ids. Each menu item carries its group here and the row position as its
     * item id, so onContextItemSelected can switch on the group and act on the row; the values
     * must stay distinct. onCreateTrackContextMenu in this class adds entries only from the tone,
     * share and track-info groups, while onContextItemSelected handles every group listed.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_NOT_CACHED_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CACHE_REMOVE = 18;
    private static final int CONTEXT_MENU_GROUP_EJECT_CACHE = 19;
    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each dialog once and
     * onPrepareDialog refills it on every show. DIALOG_ID_GETTING_TRACK_INFO is the progress
     * dialog whose preparation starts the lookup, and DIALOG_ID_TRACK_INFO then shows the result.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Named preferences file holding the repeat and playlist modes written by setRepeatMode and
     * setPlaylistMode. The scroll offset, player state and current index under the keys that
     * follow go into the activity's own getPreferences file instead.
     */
    private static final String PREF_NAME_FOR_PLAYBACK_STATE = "com.mivorio.dev137436.app336974.AudioActivity";
    private static final String KEY_PREF_FOR_LIST_INDEX = "listIndex";
    private static final String KEY_PREF_FOR_PLAYER_STATE = "playerState";
    private static final String KEY_PREF_FOR_CURRENT_INDEX = "currentTrack";
    private static final String KEY_PREF_FOR_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PREF_FOR_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * File name handed to the playlist manager with the LOAD, SAVE and EXPAND intents, so all
     * three work on the same stored copy.
     */
    private static final String KEY_PLAYLIST_FILENAME = "Radio56330_playlist.json";
    /**
     * Name given to every playlist this activity builds, both the static one in onCreate and the
     * seed playlist in expandPlaylist.
     */
    private static final String KEY_PLAYLIST_NAME = "Radio56330/radio_playlist_336974_137436_56330";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key that was never
     * written reads back as null, false or the default passed to the getter.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The tone request waiting on the write-settings screen or the storage permission: the request
     * code (1 ringtone, 2 notification, 3 alarm) and the row position. Both hold -1 when nothing
     * is pending, and the dialog, cancel and result handlers reset them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * True between the cache connection's onServiceConnected and either its onServiceDisconnected
     * or the unbind in onStop.
     */
    private boolean cacheServiceBound;

    // Member variables
    private static boolean initialized = true;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet known; onCreate fills it from AppInfo.getThemeColor, and the share fallback
     * text passes it to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * Last toolbar color from onToolbarSwatchReady, also painted onto the music controls panel.
     */
    private int toolbarColor;

    /**
     * Both colors are replaced by applyThemeColors; accentColor is derived there from the toolbar
     * theme background and textColor.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Text last given to setTrackTitle, kept even when the view is missing so it can be saved in
     * the bundle and shown again in onCreate; the playback receiver compares it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Playback service object, set when playbackConnection connects and cleared in onDestroy;
     * commands can only be sent once the bind has completed.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true while playbackConnection is connected; serviceStartRequested is set
     * when a bind is issued, so onStart does not bind a second time while one is pending. onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Single toast reused by showToast, so repeated mode changes replace the shown text instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Gate the ringtone, notification-sound, alarm-sound and share context entries; each flag is
     * checked when the menu is built and again when the item is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuEnabled = false;
    /**
     * Visibility phase of the blinking time view; each blinker run flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; the track-info
     * code uses it to touch dialogs from any calling thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so it is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Most recently started cache sync; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // Track-info dialog state
    private View trackInfoView;
    /**
     * Track-info dialog and its content view, kept after onCreateDialog so updateTrackInfoDialog,
     * onPrepareDialog and onSaveInstanceState can reach them.
     */
    private Dialog trackInfoDialog;
    /**
     * Scroll offset of the description area, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts filled by showTrackInfo or restored from the bundle and read by
     * onPrepareDialog; a null or empty value hides the matching section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before the progress dialog is shown, saved as a
     * parcelable, and cleared when showTrackInfo runs, on cancel and in onDestroy. A non-null
     * value on restore counts as a dialog being restored.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track-info dialog is meant to be showing; cleared by its OK and cancel
     * handlers.
     */
    boolean showingTrackInfo;
    /**
     * Running lookup, kept so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml; a live stream whose uri matches skips the status-page fetch. It
     * is volatile so a value written on another thread is seen on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than the static arrays; it
     * decides loading in onCreate and onRestart and saving in onStop, and is kept across rotation
     * in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once the service is connected or the playlist view is updated,
     * and the flag is then cleared so the start happens once.
     */
    private boolean needsPlaylistRefresh;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu; null before the menu is built or when the refresh action
     * is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts the animation then. It is saved in the bundle so a rotation keeps
     * the request.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and kept in
     * the bundle.
     */
    private boolean needRefreshAction;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The activity's playlist. When the service already holds a matching playlist, this field is
     * replaced by the service's instance so both share the same current index and state.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheStore cacheData;

    // Now-playing information
    private SeekBar seekBar;
    /**
     * Views are looked up lazily by the setters; onStop nulls seekBar and trackTitleView so they
     * are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Colors the transport icons and the title and time texts. A -1 argument derives the text
     * color as the contrast color of the toolbar theme's background; if the theme has no resource
     * id, textColor keeps its previous value. onCreate passes -1, while onToolbarSwatchReady
     * passes the swatch's text color.
     */
    private void applyThemeColors(int toolbarTextColor) {

        // Set text color
        if (toolbarTextColor == -1) {
            int appThemeResId = CustomThemeManager.getThemeResId(this, R.attr.toolbar_theme);
            if (appThemeResId != 0) {
                int backgroundColor = CustomThemeManager.getBackgroundColor(this, appThemeResId);
                textColor = CustomThemeManager.getContrastColor(backgroundColor);
            }
        } else {
            textColor = toolbarTextColor;
        }

        // Set accent color
        accentColor = textColor;
        // The theme is looked up again because the first lookup only runs on the -1 branch;
        // without a theme, accentColor stays equal to textColor.
        int appThemeResId = CustomThemeManager.getThemeResId(this, R.attr.toolbar_theme);
        if (appThemeResId != 0) {
            int baseColor = CustomThemeManager.getBackgroundColor(this, appThemeResId);
            accentColor = CustomThemeManager.getAccentColor(baseColor, textColor);
        }

        ImageView icon;

        // Each view may be absent, for instance when the controls stub did not inflate, so every
        // lookup is null-checked.
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Connection for the AudioService bind issued in onStart or playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // The binder is this app's LocalBinder and the service is read from its service holder.
        // The UI is refreshed first, then the blinking time resumes for a paused service on this
        // playlist, then the two playlists are reconciled.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Get the service object
            audioService = (AudioService) ((LocalBinder) binder).service.get();
            serviceBound = true;

            // Update the display
            updatePlaybackUi();

            // Start the blinker if we're paused
            if (audioService != null &&
                isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                // A new activity instance would otherwise show a paused playlist's time without
                // blinking.
                startBlinking();
            }

            // Check if the playlist in the service is the same as in this activity
            if (playlist != null && audioService != null) {
                // Reconciles the two playlists: a non-empty service playlist that isSameAs this
                // one is adopted so both share state, and an empty or missing one receives this
                // activity's playlist. A non-empty but different service playlist is left in
                // place, and this activity keeps its own.
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist != null && otherPlaylist.size() != 0) {
                    if (playlist.isSameAs(otherPlaylist)) {
                        playlist = otherPlaylist;
                        // Whenever this activity hands over or adopts a playlist it sets
                        // playerType to 3 and turns auto-resume off on the service, as playTrack
                        // and the menu handlers also do.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // Force the first track to start if requested
                if (needsPlaylistRefresh) {
                    // Runs after the playlist is settled, so playTrack hands the reconciled
                    // playlist to the service.
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the AudioCacheService bind issued in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the playback connection.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
            cacheServiceBound = true;

            // Cache file for this screen. If the service has none loaded it loads this one; if it
            // holds another it saves that one under its own name with this name pending; if it
            // already holds this one, any pending switch is cleared.
            String fileName = "Radio56330_cache.dat";
            if (fileName.length() > 0) {
                if (audioCacheService.loadedFileName == null || audioCacheService.loadedFileName.length() == 0) {
                    audioCacheService.loadCache(fileName);
                } else if (!fileName.equals(audioCacheService.loadedFileName)) {
                    // Remember the new filename before handing over the current cache
                    audioCacheService.pendingFileName = fileName;
                    // pendingFileName is set before saveCache is called, so the new name is
                    // already in place when the save runs.
                    audioCacheService.saveCache(audioCacheService.loadedFileName);
                } else {
                    audioCacheService.pendingFileName = "";
                }
            }

            // Reconcile the playlist with the cache
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheData is dropped with the connection; audioCacheService keeps its reference.
            cacheServiceBound = false;
            cacheData = null;
        }
    };

    /**
     * Blink step for the elapsed time: each run shows the view if blinkOn is true and hides it
     * otherwise, then flips blinkOn, so with blinkOn starting false the first run hides the time.
     * startBlinking posts it with the blinker's delay.
     */
    private DelayedBlinker blinker = new DelayedBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Repaints the seek bar and time text from the service position, then reposts itself one
     * second later while the service is playing; once playback stops the chain ends by itself. A
     * position of -1 means none is available and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // ProgressBar clamps -1 to its minimum, so the bar shows empty.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The seek bar is used as the posting view when present; otherwise the
                        // time view is.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each item's id is the track position, which onContextItemSelected reads back. Share and the
     * tone entries appear only when their flags are set, and the ringtone entry also needs phone
     * service.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // A position outside the playlist builds no entries.
        if (playlist != null && playlist.isValidIndex(position)) {

            // Header
            AudioItem item = playlist.getItem(position);
            // A null item gets the generic header and no track-info entry; the tone and share
            // entries are still offered for the position.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                contextMenu.add(
                        CONTEXT_MENU_GROUP_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without a phone radio, as reported by
            // hasPhoneService.
            if (ringtoneEnabled &&
                    hasPhoneService()) {
                contextMenu.add(
                        CONTEXT_MENU_GROUP_SET_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }

            if (notificationSoundEnabled) {
                contextMenu.add(
                        CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }

            if (alarmSoundEnabled) {
                contextMenu.add(
                        CONTEXT_MENU_GROUP_SET_ALARM_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }

            if (shareEnabled) {
                contextMenu.add(
                        CONTEXT_MENU_GROUP_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Screen name reported for analytics, taken from the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio56330_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the share text as the title followed by whichever of artist, album and year are
     * present in parentheses, then the uri when it is a web uri. Example: title Song, artist Band,
     * no album, year 1999 gives Song (Band, 1999); with no artist, album or year only Song
     * remains. The result always passes through the listening_to format, even when the built text
     * is empty.
     */
    private String buildNowPlayingText(AudioItem track) {

        String nowPlayingText = "";

        if (track != null) {

            // Build the now-playing text
            String title = track.title;
            // Without a title the uri stands in, and the parenthesis and web-uri steps below are
            // skipped.
            if (title == null || title.length() == 0) {
                if (track.uri != null && track.uri.length() > 0) {
                    nowPlayingText = track.uri;
                }
            } else {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean artistValid = (artist != null && artist.length() > 0);
                boolean albumValid = (album != null && album.length() > 0);
                boolean yearValid = (year != null && year.length() > 0);

                nowPlayingText = title;
                // Parentheses are added only when at least one detail is present; the first
                // present detail goes in without a leading comma, and each later one gets ", ".
                if (artistValid || albumValid || yearValid) {

                    // Open paren
                    nowPlayingText += " (";

                    if (artistValid) {
                        nowPlayingText += artist;

                        // ', Album'
                        if (albumValid) {
                            nowPlayingText += ", " +
                                    album;
                        }

                        // ', Year'
                        if (yearValid) {
                            nowPlayingText += ", " +
                                    year;
                        }
                    } else if (albumValid) {
                        nowPlayingText += album;

                        // ', Year'
                        if (yearValid) {
                            nowPlayingText += ", " +
                                    year;
                        }
                    } else if (yearValid) {
                        nowPlayingText += year;
                    }

                    // Close paren
                    nowPlayingText += ")";
                }

                // A web uri is appended after a space even when no details were added.
                if (track.hasWebUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += track.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Taps on negative positions are ignored; any other position is handed to playTrack.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /* Event key */
    private static String getEventKey() {
        // Evaluates to radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the playlist manager to load the stored playlist file, accepting a copy no older than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * PlaylistManagerReceiver applies the first and starts an expansion on the second.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Fetch the current playlist, if any
        Intent serviceIntent = new Intent(
                "com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.action.LOAD",
                null,
                this,
                Radio56330_PlaylistManager.class);

        serviceIntent.putExtra(
                "com.mivorio.dev137436.app336974.PlaylistManager.extra.FILENAME",
                KEY_PLAYLIST_FILENAME);

        serviceIntent.putExtra(
                "com.mivorio.dev137436.app336974.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(serviceIntent);
    }

    /**
     * Return from the system write-settings screen started with request code 50. If writing is now
     * allowed and a tone request is pending, the flow continues to the storage permission with the
     * saved code and position; if writing is still refused, the pending request is dropped. The
     * superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode controls by view id. Play, pause and stop need the bound
     * service; previous and next talk to the service only when it holds this playlist, and
     * otherwise just move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and asks it to play the current index,
                // or index 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    serviceIntent.putExtra(
                            "com.mivorio.dev137436.app336974.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev137436.app336974.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Not playing this playlist: the cursor moves locally and the list is redrawn
                    // so the rows reflect the new current index.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, taking the saved mode from
                // getPlaylistMode as the current one.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // mode counts as OFF, so the tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateTrackContextMenu; items with id -1 and
     * unknown groups are left to the superclass. Every known group reports the item consumed, even
     * when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Tone entries: if system settings are writable the storage permission is checked
                // next; otherwise the write-settings screen comes first and onActivityResult
                // resumes. Codes 1, 2 and 3 select ringtone, notification and alarm.
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    consumed = true;
                    break;

                case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    consumed = true;
                    break;

                case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    consumed = true;
                    break;

                // Share builds the row's text with buildNowPlayingText and falls back to the app
                // name when that text is empty.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String shareText = buildNowPlayingText(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    consumed = true;
                    break;

                // Track info records the row and shows the progress dialog; onPrepareDialog then
                // starts the lookup for pendingTrackItem.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem targetItem = playlist.getItem(position);
                        if (targetItem != null) {
                            targetItem.type.isLiveStream();
                            pendingTrackItem = targetItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                    consumed = true;
                    break;

                // Download entries apply only to remote, non-live tracks. With the cache service
                // bound it is called directly; otherwise a DOWNLOAD intent with the same uri
                // starts it. The autoplay argument is true here and false for download-only.
                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev137436.app336974.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev137436.app336974.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev137436.app336974.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    consumed = true;
                    break;

                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev137436.app336974.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev137436.app336974.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev137436.app336974.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                // Cancel sends a CANCEL intent for the uri to FileDownloader, only while the cache
                // store reports it as DOWNLOADING.
                case CONTEXT_MENU_GROUP_CACHE_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String uri = track.uri;
                            if (audioCacheService.store != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = audioCacheService.store.getStatus(uri);
                                if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {

                                    // Tell the downloader to cancel
                                    Intent cancelIntent = new Intent(
                                            "com.mivorio.dev137436.app336974.FileDownloader.action.CANCEL",
                                            null,
                                            audioCacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra(
                                            "com.mivorio.dev137436.app336974.extra.FROM_URI",
                                            uri);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    consumed = true;
                    break;

                // Both play entries start the row the same way a tap does.
                case CONTEXT_MENU_GROUP_CACHE_PLAY:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;

                case CONTEXT_MENU_GROUP_NOT_CACHED_PLAY:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;

                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    consumed = true;
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    consumed = true;
                    break;

                // When the row is the service's current track, playback is stopped before its
                // cached copy is deleted; the list is redrawn whenever a delete was issued.
                case CONTEXT_MENU_GROUP_CACHE_REMOVE:
                    if (audioService != null && playlist != null) {
                        boolean removed = false;

                        // If the item is playing, stop it first
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.delete(playlist.getUri(position));
                            }
                            removed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.delete(playlist.getUri(position));
                            removed = true;
                        }

                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;

                // Eject deletes the cached copy through the bound service, or with a DELETE intent
                // when the service is not bound.
                case CONTEXT_MENU_GROUP_EJECT_CACHE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(track.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev137436.app336974.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.mivorio.dev137436.app336974.extra.FROM_URI",
                                        track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * Builds the screen: inflates the controls, wires play, pause and stop, sets up the list,
     * restores dialog and progress state from the bundle, then asks the manager for an expandable
     * playlist or builds the static one at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title
        setToolbarTitle(R.string.Radio56330_activity_title);

        // Access the controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is swapped into the stub before inflation; onToolbarSwatchReady
        // later colors the panel.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout rather than one supplied by the
            // stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set onClick Listener for the buttons displayed
        if (playButton == null) {
            // Only play, pause and stop are wired here; each field keeps a button found earlier.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Ensure our playback list is showing
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView can skip relayout
        // of itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        boolean restoringDialog;
        if (savedInstanceState != null) {

            // Track-info dialog state
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A lookup in flight or a showing dialog both count as restoring, which later forces a
            // fresh playlist load.
            restoringDialog = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState
                    .getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState
                    .getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Status text
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The saved title text is shown again straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState
                    .getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(
                    KEY_IS_EXPANDABLE);

        } else {
            restoringDialog = false;
        }

        // Load the playlist
        needsPlaylistRefresh = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is made here.
        if (!Radio56330_PlaylistManager.isLoadingOrExpanding(this)) {

            // Example: a first launch with no dialog passes DateUtils.DAY_IN_MILLIS, 86,400,000
            // ms, as the maximum age; restoring a track-info dialog passes 0.
            playlistExpandable = Playlist.isExpandable(this);
            // For an expandable playlist, the refresh action is shown. The cached copy is accepted
            // if it is under a day old, or must be fresh (0) when dialogs are being restored.
            if (playlistExpandable) {

                // Show the refresh button
                needRefreshAction = true;

                // Load the cached playlist, accepting a day-old copy unless dialogs are being restored
                loadPlaylist(!showingTrackInfo && !restoringDialog ?
                        DateUtils.DAY_IN_MILLIS :
                        0L);

            } else {

                // Load the static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The static playlist is built synchronously from the four parallel resource
                // arrays and shown immediately.
                builder.name = KEY_PLAYLIST_NAME;
                builder.state = Playlist.PlaylistBuilder.BuilderState.RUNNING;
                Resources resources = getResources();

                String[] tracks = resources.getStringArray(R.array.Radio56330_track_files);
                String[] titles = resources.getStringArray(R.array.Radio56330_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Radio56330_track_descriptions);
                String[] typeStrings = resources.getStringArray(R.array.Radio56330_track_types);
                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.BuilderState.RUNNING;
                // Labelled block: a cancelled build breaks out before the timestamp and DONE state
                // are set. When the four arrays differ in length, items stays null but the build
                // is still marked DONE. Example: three files, three titles and two descriptions
                // give no items.
                buildTracks:
                {
                    if (tracks != null &&
                            titles != null &&
                            descriptions != null &&
                            typeStrings != null &&
                            tracks.length == titles.length &&
                            tracks.length == descriptions.length &&
                            tracks.length == typeStrings.length) {

                        // Build the track list
                        builder.items = new ArrayList<>(tracks.length);
                        for (int i = 0, l = tracks.length; i < l; ++i) {

                            // A cancelled build is left unfinished
                            if (builder.state == Playlist.PlaylistBuilder.BuilderState.CANCELLED) {
                                break buildTracks;
                            }

                            // Parse the type string
                            String file = tracks[i];
                            // Each type string must be an exact AudioItem.Type constant name;
                            // valueOf throws IllegalArgumentException otherwise.
                            AudioItem.Type type = AudioItem.Type.valueOf(typeStrings[i]);

                            // Create the track
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem track = itemBuilder.build();
                            builder.items.add(track);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.BuilderState.DONE;
                }

                // Hook up the default modes
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                // The static playlist takes the saved playlist mode but starts with repeat OFF,
                // while the manager broadcasts apply the saved repeat mode.
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                // Apply to the view
                playlist = builder.build();
                // Creates or updates the adapter and restores the saved scroll offset.
                updatePlaylistView();
            }
        } else {
            // Manager busy: on a first creation the expandable flag and refresh action are
            // recomputed; on a restore the bundled values stand.
            if (savedInstanceState == null) {

                // Show the refresh action
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // If expanding, show the refresh progress
            if (Radio56330_PlaylistManager.isExpanding(this)) {
                // The animation is deferred if the menu is not built yet.
                startRefreshAnimation();
            }
        }

        // Make sure the volume controls correspond to the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Inflate the content ad layout
        ActivityTracker.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Current screen rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the text color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyThemeColors(-1);
    }

    /**
     * Builds a managed dialog the first time its id is shown, or again after removeDialog;
     * onPrepareDialog fills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                View view = layoutInflater
                        .inflate(R.layout.audio_track_info, null);
                // The view and dialog are kept so onPrepareDialog, onSaveInstanceState and
                // updateTrackInfoDialog can reach them.
                trackInfoView = view;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                trackInfoDialog = dialog;
                break;

            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and discards the managed dialog,
                // so a later request builds a fresh one. When no task is stored, the task and
                // pending item are left as they are.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Removes the share item unless shareMenuEnabled is set, and the refresh item unless
     * needRefreshAction is set. A refresh animation requested before the menu existed starts here,
     * now that the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu,
                menu);

        // Show the Share button
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If the playlist can be refreshed, show the refresh menu item
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup, clears the pending track and drops the service reference; the
     * binding itself was released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel the track-info lookup
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Handles the options menu. Share prefers the service's now-playing text when a track is
     * loaded, then the local current item, then the app name. Refresh saves playback state before
     * asking the manager for a new expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = false;

        // Common state we might need
        Intent actionIntent;
        AudioItem track;
        String shareText = "";

        int itemId = item.getItemId();
        if (itemId == R.id.share) {

            // Set up the share text
            if (audioService != null && audioService.isTrackLoaded()) {
                // The no_track placeholder is not shared. Example: now-playing text Station with a
                // web-uri track gives the listening_to text for Station, a space, and the track
                // uri.
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                track = audioService.getCurrentItem();
                if (track != null && track.hasWebUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += track.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                track = playlist.getCurrentItem();
                shareText = buildNowPlayingText(track);
            }

            // Set up default text
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, themeColor));
            }

            // Share
            actionIntent = new Intent(Intent.ACTION_SEND);
            actionIntent.setType("text/plain");
            actionIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(actionIntent);
            consumed = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                actionIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(actionIntent);
            }
            consumed = true;
        } else if (itemId == R.id.refresh) {

            // Snapshot the playlist state
            savePlaybackState();

            // Refresh
            expandPlaylist();

            getEventKey();
            getActivityTitleForAnalytics();

            consumed = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            // setPlaylistMode gets null toast text here, so no toast is shown.
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat items are ignored without a playlist.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            // Goto-current-track always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position, player state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the track-info dialog, fills each section from the track-info fields. For the progress
     * dialog, starts the lookup that fits pendingTrackItem: a status-page fetch for live streams,
     * an asset read for bundled files, or a metadata read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_TRACK_INFO) {
            // Filling is skipped unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView;

                // Title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // The title is always shown, with a placeholder when empty; each later section
                // hides heading, divider and text together when its value is empty.
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Set the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content and has height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {

            // Check for a track item
            final AudioItem track = pendingTrackItem;
            // A missing pending track posts the error runnable instead.
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // The status page is fetched only when the uri differs from lastBadHtml;
                    // otherwise the dialog shows the track with an empty result at once.
                    if (isNewHtml(track.uri)) {
                        pendingTrackItem = track;
                        HtmlPlayerTask htmlTask = new HtmlPlayerTask(new StatusPageListener(this, track));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(track.uri);
                    } else {

                        // Show the track info
                        showTrackInfo(track, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = track;
                    TrackInfoCallback callback = new TrackInfoDialogCallback(this, track);
                    // Bundled assets are opened as file descriptors under the playlist folder.
                    // Example: folder music and file a.mp3 give music/a.mp3; an empty or null
                    // folder uses a.mp3 alone.
                    if (track.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = track.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException ie) {
                            // If the asset cannot be opened, the lookup is dropped and a runnable
                            // posts the empty track info.
                            ie.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        MetadataTask metaTask = new MetadataTask(callback);
                        trackInfoTask = metaTask;
                        metaTask.execute(track.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only an expandable playlist is refreshed: an EXPANDED manager status expands again, a SAVED
     * status reloads the file, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand an expandable playlist
        if (playlistExpandable) {

            ActivityTracker.onActivityRestart();
            PlaylistStatus status =
                    Radio56330_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A saved copy up to one day old is accepted.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change restart; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, progress flags and title text. The dialog scroll offset is
     * written only while the dialog is showing and its scroll view exists; otherwise onCreate
     * reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Let the superclass save its stuff
        super.onSaveInstanceState(outState);

        // Track-info parameters
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Progress info
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);

        // Text
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services, registers the four receivers and refreshes the player UI, which does
     * nothing while audioService is null. The playback bind uses the START action with player type
     * 3 and BIND_AUTO_CREATE, which creates the service if needed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the playback service
        if (!serviceBound && !serviceStartRequested) {
            // Marked before binding so a later onStart during the pending bind does not bind
            // again.
            serviceStartRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev137436.app336974.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev137436.app336974.extra.PLAYER_TYPE", 3);
            bindService(
                    startIntent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Connect to the cache service
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for changes to the service state
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and error,
            // matched with the default category.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app336974.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app336974.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app336974.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app336974.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app336974.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for the results of setting the standard tone settings
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app336974.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app336974.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for changes to the playlist
        if (playlistManagerReceiver == null) {
            // Playlist manager broadcasts for loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Listen for the cache service's loaded cache file
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app336974.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Show the player UI
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: the expandable playlist is handed to the manager for saving unless it is
     * already saving or expanding, the sync is cancelled, both services are unbound, every
     * receiver is unregistered, the cached status views are dropped and the refresh animation
     * stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Snapshot the playlist
        if (playlistExpandable && !Radio56330_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache-sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect the audio service object
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // Resetting the request flag lets the next onStart bind again.
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister the receivers
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Disconnect the status views
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh progress
        stopRefreshAnimation();
    }

    /**
     * Applies the toolbar swatch: a theme color other than -1 also colors the music controls
     * panel, and the text color goes to applyThemeColors, where -1 again means derive it from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int textColor) {

        if (themeColor != -1) {
            toolbarColor = themeColor;

            // Set control panel color
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Empty body: the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Result of the storage permission request; codes 1, 2 and 3 map to ringtone, notification and
     * alarm for the pending row, and any other code goes to the superclass. The pending request is
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending tone request and asks the user to allow system settings changes. OK opens
     * the system screen for this package with request code 50, and onActivityResult picks up from
     * there; Cancel or dismissing the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Bring up the alert
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's
                                // toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app336974"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows an OK/Cancel alert. Both buttons go to confirmHandler, which tells them apart by the
     * which argument; cancelHandler runs when the dialog is dismissed by back or an outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {

        // Create the builder
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, confirmHandler);

        // Cancel button uses the same handler
        builder.setNegativeButton(android.R.string.cancel, confirmHandler);

        // Show the alert
        builder.setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, then commits it to preferences so getPlaylistMode returns it next time. The toast is
     * shown only for non-empty text.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastText) {

        // Adjust the mode in the current playlist
        if (playlist != null) {
            playlist.playlistMode = mode;
        }

        // Adjust the mode in the service playlist
        Playlist otherPlaylist;
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        } else {
            otherPlaylist = null;
        }
        if (otherPlaylist != null) {
            otherPlaylist.playlistMode = mode;
        }

        // Save the mode to preferences
        SharedPreferences prefs = getSharedPreferences(
                PREF_NAME_FOR_PLAYBACK_STATE,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(
                        KEY_PREF_FOR_PLAYLIST_MODE,
                        mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                prefsEditor.commit();
            }
        }

        // Show a toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist field, then is
     * committed to preferences for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        // Adjust the mode in the AudioService
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Adjust the mode in the current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the mode to preferences
        SharedPreferences prefs = getSharedPreferences(
                PREF_NAME_FOR_PLAYBACK_STATE,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(
                        KEY_PREF_FOR_REPEAT_MODE,
                        mode.name());
                prefsEditor.commit();
            }
        }

        // Show a toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * True when the service's playlist matches this one by isSameAs, whether that playlist is
     * playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows pause in place of play only when the flag is set and the service holds this playlist.
     * Example: the Paused state passes false, so play is shown.
     */
    private void updateControlButtons(boolean buttonsVisible) {
        boolean showPause = (buttonsVisible && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the page differs from the one that last failed
    private boolean isNewHtml(String uri) {
        // A null uri never counts as new, so a live stream without a uri goes straight to the
        // empty result.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Checks that the cache service's file for the uri exists on disk; the background sync calls
     * it too.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null &&
                uri != null &&
                uri.length() > 0 &&
                new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Before Build.VERSION_CODES.M there is no runtime check, so the result is true without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Request codes 1, 2 and 3 select ringtone, notification and alarm. They must stay distinct
     * from WRITE_SETTINGS_REQUEST_CODE (50). pendingTrackIndex carries the track index, and -1
     * in either field means nothing is pending.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Check for permission
        int permissionCheck = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission, a rationale dialog is shown when the system says one is
        // needed and its OK requests the permission with the stored code; otherwise the request
        // goes straight to the system. onRequestPermissionsResult finishes the job.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Bring up the alert
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio56330.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Permission has already been granted
            switch (requestCode) {
                // Already granted: the tone is set now and the pending request is cleared below.
                case 1:
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the track is not a live stream, and, for ringtones, that the device has a phone
     * radio; each failure shows its own toast. Otherwise SetRingtoneService receives the track,
     * playlist folder and tone type.
     */
    private void setAsMedia(int position, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(
                                this,
                                SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev137436.app336974.SetRingtoneService.AUDIO_ITEM", track);
                        serviceIntent.putExtra("com.mivorio.dev137436.app336974.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev137436.app336974.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use and ignores the text if the layout has none.
     */
    private void setCurrentTimeText(String timeText) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Zeroes the seek bar, looking it up on first use, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Blinks the elapsed time while playback is paused
    private void startBlinking() {
        // Posts the first blink after the blinker's delay; the running flag keeps a second call
        // from posting a parallel chain.
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.blinkTask, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes any pending blink and leaves the time visible; without a time view nothing is
     * changed, including the running flag.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.blinkTask);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the cursor to trackIndex, then asks the service to play it. The track is read from the
     * adapter's playlist, so nothing is sent when the adapter, its playlist, the track or the
     * service is missing.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null)
                : null);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            // Start playback
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra(
                    "com.mivorio.dev137436.app336974.extra.TRACK_INDEX",
                    trackIndex);
            startService(serviceIntent);

            // Clear the status text view cache
            trackTitleView = null;

            // Clearing trackTitleView just above makes updatePlaybackUi fetch the new now-playing
            // text, since it only sets the title when no view is cached. Without a binding, a bind
            // is issued with the play intent and the connection updates the UI.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(
                        serviceIntent,
                        playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even without a view so the bundle still saves it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getMediaTypeName(int type) {

        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Shows non-empty text in the single reused toast, created on first use with empty text.
     */
    private void showToast(String toastText) {

        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Starts a fresh expansion: a seed playlist with this screen's name and modes is placed in the
     * manager's static slot, then an EXPAND intent passes the four resource array ids and the file
     * name and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and
     * the refresh animation runs until then.
     */
    private void expandPlaylist() {

        // Fetch a new playlist definition
        Intent serviceIntent = new Intent(
                "com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio56330_PlaylistManager.class);

        // Create the initial playlist object
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // Give the playlist a name
        builder.name = KEY_PLAYLIST_NAME;

        // Set the play modes
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // Create the playlist
        Radio56330_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add the extras
        serviceIntent.putExtra("com.mivorio.dev137436.app336974.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio56330_track_files);
        serviceIntent.putExtra("com.mivorio.dev137436.app336974.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio56330_track_titles);
        serviceIntent.putExtra("com.mivorio.dev137436.app336974.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio56330_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev137436.app336974.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio56330_track_types);
        serviceIntent.putExtra("com.mivorio.dev137436.app336974.PlaylistManager.extra.FILENAME",
                KEY_PLAYLIST_FILENAME);

        // Make sure we're saving the expanded playlist
        serviceIntent.putExtra("com.mivorio.dev137436.app336974.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Installs an adapter on first use or hands the current playlist to the existing one, then
     * scrolls to the offset savePlaybackState stored.
     */
    private void updatePlaylistView() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Update the offset
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int offset = prefs.getInt(KEY_PREF_FOR_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(offset);
                }
            }

            // Handle replace pending
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                // A pending refresh starts track 0 when the service is stopped, or paused on a
                // different playlist; a paused service on the same playlist is left alone.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Force the track to start
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service, carrying over its position. If the service's playlist does
     * not equal this activity's playlist and is not isSameAs the new one, the method returns
     * without changing anything. Otherwise the service's current track is located in the new list,
     * first by equals and then by case-insensitive uri. Example: the service is on item 4 of its
     * old list and that track is item 2 of the new one, so the new index becomes 2.
     */
    private void updatePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (!current.equals(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int curIndex = current.getCurrentIndex();
                    // The stored index is kept only when it still points at the service's current
                    // item; otherwise a search starts from -1.
                    if (curIndex == -1 ||
                            !AudioItem.isSame(current.getItem(curIndex), audioService.getCurrentItem())) {
                        AudioItem curTrack = audioService.getCurrentItem();
                        curIndex = -1;
                        if (curTrack != null) {
                            List<AudioItem> items = newPlaylist.items;
                            if (items != null) {
                                for (int i = 0, l = items.size(); i < l; ++i) {
                                    if (curTrack.equals(items.get(i))) {
                                        curIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (curIndex == -1) {
                                String curUri = curTrack.uri;
                                if (items != null && curUri != null) {
                                    for (int i = 0, l = items.size(); i < l; ++i) {
                                        if (curUri.equalsIgnoreCase(items.get(i).uri)) {
                                            curIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only an index that isValidIndex accepts is applied; when nothing matched,
                    // curIndex is -1.
                    if (newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }

                // Carry over the service's playback state
                newPlaylist.playerState = audioService.getState();
            }

            // Hook up the service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /** The repeat mode that setRepeatMode saved, OFF when none is saved. */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // valueOf expects the exact constant name that setRepeatMode stored with name(); the OFF
        // default covers a missing entry.
        return Playlist.RepeatMode.valueOf(getSharedPreferences(PREF_NAME_FOR_PLAYBACK_STATE, MODE_PRIVATE).getString(KEY_PREF_FOR_REPEAT_MODE, "OFF"));
    }

    /**
     * A saved mode wins; without one, the local playlist's mode, then the service's, then
     * SEQUENTIAL is used.
     */
    private Playlist.PlaylistMode getPlaylistMode() {

        String savedMode = getSharedPreferences(PREF_NAME_FOR_PLAYBACK_STATE, MODE_PRIVATE).getString(KEY_PREF_FOR_PLAYLIST_MODE, null);
        // valueOf never returns null, so the fallbacks apply only when nothing is saved.
        Playlist.PlaylistMode playlistMode = savedMode != null ? Playlist.PlaylistMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, defaulting to 0 when none is fully visible, plus the
     * playlist's player state and current index, into the activity's own preferences.
     */
    private void savePlaybackState() {
        // Get the current scrolling position
        if (layoutManager != null) {
            int curIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (curIndex == -1) {
                curIndex = 0;
            }

            // Save the current scrolling position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(
                            KEY_PREF_FOR_LIST_INDEX,
                            curIndex);
                    if (playlist != null) {
                        prefsEditor.putString(
                                KEY_PREF_FOR_PLAYER_STATE,
                                playlist.playerState.name());
                        prefsEditor.putInt(
                                KEY_PREF_FOR_CURRENT_INDEX,
                                playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Clears the lookup at once, then posts the dialog work to the handler, so dialogs are touched
     * on the main thread whichever thread calls. The progress dialog is removed and the track-info
     * fields refilled before the result dialog is shown.
     */
    void showTrackInfo(final AudioItem track,
                               final TrackResult trackResult) {

        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {

                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            // A result other than the empty one, compared by reference, adds the
                            // stream title and listener statistics. Example: track title Station
                            // with stream title Song becomes Station, an empty text row, then
                            // Song; a streamStatus of 0 selects the offline caption.
                            if (trackResult != null && trackResult != TrackResult.empty()) {

                                // Store the cast metadata
                                String sep = System.getProperty("line.separator");
                                if (trackResult.getTitle().length() > 0) {
                                    trackInfoTitle = track.title +
                                            sep +
                                            sep +
                                            trackResult.getTitle();
                                } else {
                                    trackInfoTitle = track.title;
                                }
                                String currentCaption = trackResult.streamStatus != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline);

                                // Build the Shoutcast description
                                trackInfoShoutcast = currentCaption +
                                        sep +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                trackResult.currentListeners,
                                                trackResult.uniqueListeners) +
                                        sep +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                trackResult.peakListeners) +
                                        sep +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                trackResult.maxListeners) +
                                        sep +
                                        getString(
                                                R.string.metadata_bitrate,
                                                trackResult.bitrate);
                            } else {

                                // Generic
                                trackInfoTitle = track.title;
                                trackInfoShoutcast = "";
                            }

                            // Extract the track information
                            trackInfoArtist = "";
                            // Artist, album and year are emptied, which hides those sections; the
                            // description comes from the track and the scroll restarts at the top.
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;

                            // Show the dialog
                            showingTrackInfo = true;
                            showDialog(DIALOG_ID_TRACK_INFO);

                            isNewHtml(track.uri);
                        }
                    });
        }
    }

    /**
     * Shows the toolbar, which the track-info dialog keeps in view.
     */
    void showToolbar() {
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The track-info fields now hold another track: its dialog starts at the top.
     */
    void updateCurrentTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills a track-info dialog made earlier with the track-info fields.
     */
    void updateTrackInfoDialog() {
        // Refilling the dialog already built shows new field values without rebuilding it.
        if (trackInfoDialog != null) {
            onPrepareDialog(DIALOG_ID_TRACK_INFO, trackInfoDialog);
        }
    }

    /**
     * Starts the refresh animation when the menu item exists; otherwise records the request so
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops any animation and clears a deferred request either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE has no phone radio; a missing TelephonyManager
     * is treated as having one.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasPhoneService = true;
        }
        return hasPhoneService;
    }

    /**
     * Does nothing unless the service holds this playlist. With a loaded track it sets the title
     * when no title view is cached, shows the position and schedules progressUpdater one second
     * later while playing; without one it shows 0:00. The buttons follow the service's playing
     * state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isTrackLoaded()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Sync the time
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {

                // Sync the time
                setCurrentTimeText("0:00");
            }

            // Set the transport buttons
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts this playlist in the manager's static slot, then sends SAVE with the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.action.SAVE",
                null,
                this,
                Radio56330_PlaylistManager.class);

        // Provide the filename
        serviceIntent.putExtra("com.mivorio.dev137436.app336974.PlaylistManager.extra.FILENAME", KEY_PLAYLIST_FILENAME);

        // Load the playlist object into the manager
        Radio56330_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Registered in onStart for the cache service's LOADED broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The loaded cache replaced the store that an earlier sync saw
            if (cacheServiceBound) {
                startCacheSync();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app336974.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app336974.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Starts a new sync each time; onStop cancels the one stored last.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    /**
     * Background reconciliation of cache status with files on disk and with the service's current
     * track. doInBackground returns whether any row changed, and onPostExecute then redraws the
     * list on the main thread. radio must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio56330 radio;

        /**
         * A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a cancelled sync
         * never redraws the list.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {

            boolean listChanged = false;
            if (radio.playlist != null && radio.audioCacheService != null) {

                // Check whether external storage is readable
                boolean hasStorage;
                String storageState = Environment.getExternalStorageState();
                // Readable means mounted either read-write or read-only.
                if (!Environment.MEDIA_MOUNTED.equals(storageState) &&
                        !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    hasStorage = false;
                } else {
                    hasStorage = true;
                }

                boolean onlineNow = ConnectivityChecker.isOnline();

                if (radio.audioService != null) {

                    // Ask the AudioService which track is playing now
                    boolean playingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // For another playlist an empty item stands in, so no row counts as the
                    // current track.
                    AudioItem playingNow;
                    if (playingThisPlaylist) {
                        playingNow = radio.audioService.getCurrentItem();
                    } else {
                        playingNow = AudioItem.empty();
                    }

                    // Sync the cache state of each track with the cache service
                    int count = radio.playlist.size();
                    // isCancelled is checked on every row, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {

                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;

                            // Determine if this is the song playing now
                            boolean sameTrack;
                            // Tracks match on normalized uris compared without case.
                            if (playingNow != null &&
                                    item.uri != null &&
                                    playingNow.uri != null) {
                                sameTrack = AudioItem.normalizeUri(item.uri).
                                        equalsIgnoreCase(
                                                AudioItem.normalizeUri(playingNow.uri));
                            } else {
                                sameTrack = false;
                            }

                            if (radio.audioCacheService.contains(uri)) {

                                CacheItem cacheInfo = radio.audioCacheService.getCacheItem(uri);

                                // Detect a deleted cache file
                                if (cacheInfo.isCached && !(hasStorage && radio.isCachedFileAvailable(uri))) {
                                    // Also applies when storage is unreadable, not only when the
                                    // file is gone.
                                    radio.audioCacheService.setDownloaded(uri, false);
                                    listChanged = true;
                                }

                                CacheItem.Status cacheStatus = cacheInfo.status;

                                // Queued entries are acted on only while online; otherwise a
                                // PLAYING or STREAMING row stops counting as active once it is no
                                // longer the service's current track.
                                if (onlineNow &&
                                        cacheStatus == CacheItem.Status.QUEUED) {

                                    // Resume queued downloads of remote, non-live items
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING ||
                                        cacheStatus == CacheItem.Status.STREAMING) &&
                                        (!playingThisPlaylist || !sameTrack)) {

                                    // Not the current track any more, mark it as stopped
                                    radio.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // Reflect the service's state on the current track
                            if (playingThisPlaylist && sameTrack) {
                                // The current track's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped service
                                // changes nothing here.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        listChanged = true;
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only missing cache files are detected.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.contains(uri) &&
                                    radio.audioCacheService.getCacheItem(uri).isCached &&
                                    !(hasStorage && radio.isCachedFileAvailable(uri))) {
                                radio.audioCacheService.setDownloaded(uri, false);
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            return listChanged;
        }

        @Override
        protected void onPostExecute(Object param) {

            // The Boolean returned by doInBackground; the list is redrawn only when a row changed.
            Boolean listChanged = (Boolean) param;
            if (!this.isCancelled() && listChanged) {

                // Update the view
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts only while the service holds this playlist. State changes update
     * title, time, buttons and blinking, then redraw the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app336974.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app336974.extra.PLAYER_TYPE", 0);

                    // The state extra must be a PlaybackState constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the new title and the pause button and zeroes the time.
                        case Preparing:
                            // Set the track title
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updateControlButtons(true);
                            stopBlinking();

                            // Clear the time information
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets progress, shows play and blanks the title unless it
                        // already shows no_track.
                        case Stopped:
                            // Clear the time information
                            resetProgress();

                            updateControlButtons(false);
                            stopBlinking();

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing resyncs title, time and buttons from the service and stops
                        // blinking.
                        case Playing:
                            updatePlaybackUi();
                            updateControlButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows play and starts the blinking time.
                        case Paused:
                            updateControlButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app336974.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when absent.
                    int seekPosition;
                    if (seekBar != null) {
                        seekPosition = intent.getIntExtra("com.mivorio.dev137436.app336974.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekPosition = intent.getIntExtra("com.mivorio.dev137436.app336974.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev137436.app336974.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. Non-empty text is blanked when the service is
                    // already stopped and the title shows something other than no_track, so a late
                    // update after stop yields an empty title.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {

                        // Blank the text once playback has stopped
                        if (audioService != null &&
                                audioService.getState() ==
                                        AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev137436.app336974.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.mivorio.dev137436.app336974.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace the activity's
     * playlist with the saved modes and are merged into the service; a failed load starts an
     * expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean keepPlaying;
                // Decided before the playlist field is replaced, so it compares the service's
                // playlist with the old one: the new playlist is handed over when the service has
                // none or was on this screen's playlist.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    keepPlaying = true;
                } else {
                    keepPlaying = false;
                }

                // Get the play- and repeat modes
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // The manager delivers the playlist through its static slot, not the intent.
                Playlist receivedPlaylist = Radio56330_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {

                    // Patch the modes
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = playlistMode;

                    // updatePlaylist is given the same object now stored in playlist.
                    updatePlaylist(playlist);

                    updatePlaylistView();

                    // Snapshot the items
                    savePlaylist();

                    if (cacheServiceBound) {
                        startCacheSync();
                    }

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update play/pause/stop display
                    updatePlaybackUi();

                    // Start the blinker if we're paused
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand to a new playlist
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepPlaying;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    keepPlaying = true;
                } else {
                    keepPlaying = false;
                }

                // Get the play- and repeat modes
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist receivedPlaylist = Radio56330_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {

                    // Patch the modes
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = playlistMode;

                    updatePlaylist(playlist);

                    updatePlaylistView();

                    if (cacheServiceBound) {
                        startCacheSync();
                    }

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app336974.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
