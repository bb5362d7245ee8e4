package com.mivorio.dev137436.app336974;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles one intent at a time on its worker thread. Each step writes its
 * status to shared preferences, so the static is* helpers can check progress without binding to
 * the service.
 */
public class Radio56330_PlaylistManager extends IntentService {

    //region Intent actions
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_ALL = "com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.action.CANCEL";
    //endregion

    //region Intent extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app336974.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev137436.app336974.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app336974.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app336974.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app336974.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app336974.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app336974.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS_NAME = "com.mivorio.dev137436.app336974.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app336974.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    //endregion

    // Actions contained within broadcast messages sent by this component
    //region Broadcast message actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app336974.Radio56330.PlaylistManager.broadcast.ERROR";
    //endregion

    public static final long DAY_IN_MILLIS   = 24L * 60L * 60L * 1000L;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Load and expand publish their result here. Expand takes its source from here, and a save
     * request writes whatever is here.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the current status of this Playlist Manager from Shared Preferences.
     *
     * @param context The context to read the Shared Preferences from.
     * @return The current status, or Unknown if it is not set.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Retrieve current status value
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev137436.app336974.Radio56330.PlaylistManager",
                Context.MODE_PRIVATE);

        // A stored name that matches no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Indicates whether or not a Playlist Manager task is currently expanding a playlist.
     *
     * @param context The context to read the Shared Preferences from.
     * @return true if expanding is in progress, false otherwise.
     */
    static boolean isExpanding (ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether or not a Playlist Manager task is currently expanding a playlist or saving a playlist.
     *
     * @param context The context to read the Shared Preferences from.
     * @return true if saving or expanding is in progress, false otherwise.
     */
    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether or not a Playlist Manager task is currently loading a playlist or expanding a playlist.
     *
     * @param context The context to read the Shared Preferences from.
     * @return true if loading or expanding is in progress, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the status of this Playlist Manager and persists the updated value within Shared Preferences.
     *
     * @param status The updated status.
     */
    private void updateStatus (PlaylistStatus status) {
        // The field is set before the preferences write, so broadcastError reports the new status
        // even if no preferences object is returned.
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app336974.Radio56330.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Creates an instance of the Playlist Manager service.
     */
    public Radio56330_PlaylistManager() {
        super("Radio56330_PlaylistManager");
    }

    /**
     * @see android.app.IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DAY_IN_MILLIS);
                // A missing or empty filename ends as ERROR_LOADING without opening any file.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Do not broadcast the playlist if loading or expanding was cancelled
                    if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Publish playlist
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Broadcast load failed
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS_NAME, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so the whole expansion works from one playlist
                // even if the field changes meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;

                // Ignore requests for missing playlist
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;

                    // Obtain resource IDs from intent
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Create playlist based on current playlist
                    Playlist expandedPlaylist = null;

                    // Determine if playlist should be saved after expanding
                    final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(outputFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Create localized playlist
                            playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistBuilder != null) {
                                // Obtain arrays from resources
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Create expanded playlist
                                // The source metadata and existing tracks are carried over before
                                // addTracks adds the tracks from the resource arrays.
                                playlistBuilder.filesUrl = sourcePlaylist.filesUrl;
                                playlistBuilder.timestamp = sourcePlaylist.timestamp;
                                playlistBuilder.items = sourcePlaylist.items;
                                playlistBuilder.version = sourcePlaylist.version;
                                expandedPlaylist = playlistBuilder
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // Publish expanded playlist
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Publish playlist
                            currentPlaylist = expandedPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs only after the EXPANDED broadcast. It moves the status to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, outputFilename);
                        }
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // Save current playlist to given filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or an empty filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_ALL.equals(action)) {

            }
        }
    }

    /**
     * Overridden to ensure receipt of cancel command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so cancellation takes effect now
        // instead of waiting in the queue. Once set, cancelled stays true for this service
        // instance.
        if (intent != null && ACTION_CANCEL_ALL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // Terminate service
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Overridden for cleanup.
     */
    @Override
    public void onDestroy() {
        // Cancel pending load and expand tasks
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.TaskState.PENDING ||
                        playlistFile.state == Playlist.PlaylistFile.TaskState.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
        }
        if (playlistBuilder != null &&
                (playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.PENDING ||
                        playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    //region Command execution
    /**
     * Saves the given playlist to the given file name.
     *
     * @param playlist The playlist to save.
     * @param output The name of the file to save to.
     */
    private void savePlaylist (final Playlist playlist, final String output) {
        // Needs a non-null playlist and a non-empty file name. Otherwise it falls through to
        // ERROR_SAVING.
        if (playlist != null && output != null && !"".equals(output)) {
            updateStatus(PlaylistStatus.SAVING);
            // Store updates to current playlist
            playlistFile = new Playlist.PlaylistFile(playlist);

            // Save current playlist to given filename
            try {
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.TaskState.RUNNING;

                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(output, MODE_PRIVATE)));
                        playlistFile.write(dos);
                        playlistFile.state = Playlist.PlaylistFile.TaskState.DONE;
                    } catch (IOException e) {
                        playlistFile.state = Playlist.PlaylistFile.TaskState.ERROR;
                        // Rethrown so the outer catch routes the failure to ERROR_SAVING.
                        throw (e);
                    } finally {
                        // Close file
                        if (dos != null) {
                            try {
                                // flush pushes the buffered bytes before close. An IOException
                                // thrown here replaces any exception from write.
                                dos.flush();
                            } catch (IOException e) {
                                throw (e);
                            } finally {
                                dos.close();
                            }
                        }
                    }

                    // Broadcast signal to show current playlist has been updated
                    updateStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, output);
                    sendBroadcast(intent);
                }
                // The success path returns here, so the error report below runs only for bad
                // arguments or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(output, null);
    }

    /**
     * Loads the playlist from the given filename.
     *
     * @param filename The name of the file to load from.
     * @param maxAge The maximum age of the stored playlist in milliseconds; zero or less accepts any age.
     * @return The loaded playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;

        // Load current playlist from given filename
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so load time does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // Only accept a playlist that was neither cancelled nor failed
                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.TaskState.ERROR) {
                    // Verify max age constraint
                    long playlistAge = now - playlistFile.timestamp;

                    // With maxAge 86,400,000, a file saved 25 hours ago (age 90,000,000) is STALE.
                    // A future timestamp gives a negative age and is also STALE. A maxAge of 0 or
                    // less skips the check.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        result = new Playlist(playlistFile, this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    // A file that ended in its error state is ERROR_LOADING. After a cancel the
                    // status stays LOADING, and the caller then checks the cancel flags.
                    if (playlistFile.state == Playlist.PlaylistFile.TaskState.ERROR) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    result = null;
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from read failures, which become ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
    //endregion

    //region Broadcasts
    /**
     * Broadcasts an error with the given filename or playlist ID for identification.
     *
     * @param filename The file name on which the error occurred, if applicable.
     * @param playlistId The playlist ID on which the error occurred, if applicable.
     */
    private void broadcastError (final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancellation from a failure.
        intent.putExtra(EXTRA_STATUS_NAME, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }
    //endregion
}
