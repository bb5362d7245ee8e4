/*
 * Keeps a table of cached audio files and runs their download, deletion, save and load through
 * separate services, reporting results to the rest of the app as broadcasts. Requests arrive as
 * start intents or direct calls. Downloads go to FileDownloader, saves to AudioCacheSaver and
 * loads to AudioCacheLoader; three inner receivers, registered in onCreate and unregistered in
 * onDestroy, take their result broadcasts back and update store. Status changes in store flow
 * through a listener that re-broadcasts them and forwards them to one external listener.
 * savingFileName, loadingFileName and pendingFileName hold a load of a file back until that file's
 * save has ended.
 */
package com.mivorio.dev137436.app336974;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app336974.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Also serves as an AudioCacheStore for bound clients by forwarding each interface call to the
 * current store, so callers keep one reference while store is swapped out on load.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Null whenever not registered; onCreate registers only when this is null and onDestroy sets
     * it back to null after unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the last file whose load finished; onDestroy saves the cache back to it. It stays
     * empty until a load succeeds, and saveCache ignores empty names, so a service that never
     * loaded saves nothing on destroy.
     */
    String loadedFileName = "";
    /**
     * A load requested for the file currently being saved, held until the saver reports SAVED,
     * CANCELLED or ERROR for that file; empty when nothing waits.
     */
    String pendingFileName = "";
    /**
     * Replaced as a whole by the map carried in a LOADED broadcast and set to null in onDestroy.
     * saveCache casts it to AudioCacheMap, so it must hold that type.
     */
    AudioCacheStore store;

    /**
     * Gives store a value before onCreate, so the delegating methods work even on an instance that
     * has not been created yet.
     */
    public AudioCacheService() {
        this.store = new AudioCacheMap();
    }
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder holding this service instance, through which clients in
        // the same process reach its public methods.
        return new LocalBinder<AudioCacheService>(AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // ConnectivityChecker gets this context here, before download or delete can call
        // isConnected.
        ConnectivityChecker.setContext(this);
        // Recreates the map when it is missing or is the shared EMPTY instance, so later status
        // and path writes go to a map of this service's own.
        if(store==null || store==AudioCacheMap.EMPTY) {
            store = new AudioCacheMap();
        }

        // The listener reads the listener field on each call, so an external listener set later
        // with setStatusListener still gets every change; the broadcast goes out first.
        store.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String filename,
                                        Status status) {
                broadcastStatusChange(filename, status);
                if(listener!=null) {
                    listener.onStatusChanged(filename, status);
                }
            }
        });


        if(downloaderReceiver==null){
            // Matches the four result actions of FileDownloader; the default category is added so
            // intents carrying CATEGORY_DEFAULT still match the filter.
            IntentFilter inf = new IntentFilter("com.mivorio.dev137436.app336974.FileDownloader.broadcast.DOWNLOADED");
            inf.addAction("com.mivorio.dev137436.app336974.FileDownloader.broadcast.DOWNLOADING");
            inf.addAction("com.mivorio.dev137436.app336974.FileDownloader.broadcast.CANCELLED");
            inf.addAction("com.mivorio.dev137436.app336974.FileDownloader.broadcast.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver!=null) {
                registerAppReceiver(downloaderReceiver, inf);
            }
        }
        if(saverReceiver==null){
            IntentFilter inf = new IntentFilter("com.mivorio.dev137436.app336974.AudioCacheSaver.broadcast.SAVED");
            inf.addAction("com.mivorio.dev137436.app336974.AudioCacheSaver.broadcast.CANCELLED");
            inf.addAction("com.mivorio.dev137436.app336974.AudioCacheSaver.broadcast.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver!=null) {
                registerAppReceiver(saverReceiver, inf);
                // A fresh receiver starts with no save in flight, so the save-name check in
                // saveCache and in the saver receiver begins from an empty name.
                isSaving = false;
                savingFileName = "";
            }
        }
        if(loaderReceiver==null){
            IntentFilter inf = new IntentFilter("com.mivorio.dev137436.app336974.AudioCacheLoader.broadcast.LOADED");
            inf.addAction("com.mivorio.dev137436.app336974.AudioCacheLoader.broadcast.CANCELLED");
            inf.addAction("com.mivorio.dev137436.app336974.AudioCacheLoader.broadcast.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null) {
                registerAppReceiver(loaderReceiver, inf);
                // Likewise clears the load state, so the first loadCache call is not mistaken for
                // a duplicate.
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED, so only
     * broadcasts from this app reach it; older versions lack that flag and use the two-argument
     * call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered only if registered, and the save and load state is cleared
        // with it.
        if(downloaderReceiver!=null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver!=null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if(loaderReceiver!=null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }

        // savingFileName was cleared just above, so the duplicate check in saveCache cannot block
        // this save. The saver receiver is already gone, so its outcome is not reported back here.
        saveCache(loadedFileName);

        // Detaching the listener before dropping store stops later status changes in the old map
        // from reaching this service; from then on every delegating method returns its default.
        if (store != null) {
            store.setStatusListener(null);
        }
        store = null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; each branch except START does its work and then falls
        // through to the single return below.
        final String action = intent.getAction();
        if(action.equals("com.mivorio.dev137436.app336974.AudioCache.action.START")) {
            // START only brings the service up; no work is done.
            return START_NOT_STICKY;
        } else{
            if(action.equals("com.mivorio.dev137436.app336974.AudioCache.action.SAVE_CACHE")) {
                String fn = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FILENAME");
                if(fn==null || fn.length()==0) {
                    // A missing or empty FILENAME extra falls back to this default cache file
                    // name; LOAD_CACHE uses the same default.
                    fn = "com.mivorio.dev137436.app336974_cache.dat";
                }
                saveCache(fn);
            } else if(action.equals("com.mivorio.dev137436.app336974.AudioCache.action.LOAD_CACHE")) {
                String fn = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FILENAME");
                if(fn==null || fn.length()==0) {
                    fn = "com.mivorio.dev137436.app336974_cache.dat";
                }
                loadCache(fn);
            } else if(action.equals("com.mivorio.dev137436.app336974.AudioCache.action.SET_ITEM")) {
                // Nothing is done for this action
            } else if(action.equals("com.mivorio.dev137436.app336974.AudioCache.action.DOWNLOAD")) {
                // A missing FROM_URI extra gives null, which download rejects with false; both
                // booleans default to false.
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FROM_URI");
                final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app336974.extra.OVERWRITE", false);
                final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app336974.extra.AUTOPLAY", false);

                download(fromUri, overwrite, autoPlay);
            } else if(action.equals("com.mivorio.dev137436.app336974.AudioCache.action.DELETE")) {
                delete(intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Returns true when the file is already cached on disk (reported at once by an
     * ALREADY_IN_CACHE broadcast) or when a download has been handed to FileDownloader; returns
     * false for no store, an empty URI, or no connection. True does not mean the download
     * finished: the result comes later through FileDownloaderReceiver.
     */
    public boolean download(final String fromUri, boolean overwrite, boolean autoPlay) {
        if(store==null || fromUri==null || fromUri.length()<=0) return false;

        // The cache shortcut is tried only without overwrite, and only if the recorded file still
        // exists; an entry whose file is gone falls through to a new download.
        if(!overwrite && store.isCached(fromUri)) {
            String toPath = store.getPath(fromUri);
            if (new File(toPath).exists()) {
                // The status is set to READY again even though nothing is fetched, so the store
                // and listeners see the item as usable.
                store.setStatus(fromUri, Status.READY);

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app336974.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app336974.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app336974.extra.TO_PATH", toPath);
                intent.putExtra("com.mivorio.dev137436.app336974.extra.AUTOPLAY", autoPlay);

                sendBroadcast(intent);
                return true;
            }
        }

        // Connectivity is checked only after the cache shortcut, so a cached file is reported even
        // while offline.
        if(!ConnectivityChecker.isConnected()) {
            return false;
        }

        // QUEUED is set before any path exists; the downloader's DOWNLOADING broadcast moves it
        // on.
        store.setStatus(fromUri, Status.QUEUED);

        final File folder = new File(store.getCacheFolder());
        // Creates the cache folder and any missing parents before a path inside it is made.
        folder.mkdirs();

        // The path is made by the store and recorded before the downloader starts, so the receiver
        // and later getPath calls find the same target.
        final String toPath = store.createPath(fromUri);

        store.setPath(fromUri, toPath);

        //
        // Start FileDownloader
        //
        Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloaderIntent.putExtra("com.mivorio.dev137436.app336974.extra.FROM_URI", fromUri);
        downloaderIntent.putExtra("com.mivorio.dev137436.app336974.extra.TO_PATH", store.getPath(fromUri));
        // The downloader is asked for any audio type and given text/html as a type it must not
        // accept.
        downloaderIntent.putExtra("com.mivorio.dev137436.app336974.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.mivorio.dev137436.app336974.extra.AUTOPLAY", autoPlay);
        downloaderIntent.putExtra("com.mivorio.dev137436.app336974.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.mivorio.dev137436.app336974.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // FileDownloader runs as its own service; its progress and result come back as broadcasts
        // to FileDownloaderReceiver.
        startService(downloaderIntent);

        return true;
    }

    /**
     * Returns false for no store, an empty URI, no connection or an uncached URI. Returns true
     * when there is nothing on disk to remove or when the deletion has been handed to
     * DeleteFileTask, whose callback reports the outcome.
     */
    public boolean delete(final String fromUri) {
        if(store==null || fromUri==null || fromUri.length()<=0) return false;
        if(!ConnectivityChecker.isConnected()) {
            return false;
        }
        if(!store.isCached(fromUri)) {
            return false;
        }

        final String toPath = store.getPath(fromUri);
        // An entry with no path is treated as deleted and the store is left as it is.
        if(toPath==null || toPath.length()<=0) return true;
        // A recorded file that no longer exists is marked not downloaded at once, and no task is
        // started.
        if(!(new File(toPath)).exists()) {
            store.setDownloaded(fromUri, false);
            store.setStatus(fromUri, Status.READY);
            return true;
        }

        // On success the callback clears the downloaded flag, sets READY and broadcasts DELETED
        // with the path; on failure it broadcasts an error whose message is the string resource
        // with the path filled in.
        DeleteFileTask deleteFileTask = new DeleteFileTask(
                new DeleteFileTask.DeleteCallback() {

                    @Override
                    public void onDeleted(boolean ok) {
                        if(ok) {
                            // The service's own methods, as the store is gone once onDestroy ran.
                            setDownloaded(fromUri, false);
                            setStatus(fromUri, Status.READY);
                            broadcastDeleted(fromUri, toPath);
                        } else {
                            String err = getString(R.string.unable_to_delete_file, toPath);
                            broadcastError(fromUri, err);
                        }
                    }
                });
        deleteFileTask.execute(toPath);

        return true;
    }

    /**
     * Turns FileDownloader broadcasts into store updates and re-broadcasts them under this
     * service's own actions. Events whose URI is missing, empty or not in the store are ignored,
     * so only downloads the store knows about change anything.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * The receiver gets the download status from the FileDownloader.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //
            // Get the broadcast action
            //
            String action = intent.getAction();

            //
            // Check the status
            //
            if("com.mivorio.dev137436.app336974.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // Progress event:
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FROM_URI");
                // store is read directly here; the receiver is unregistered in onDestroy before
                // store is set to null.
                if(fromUri!=null && fromUri.length()>0 && store.contains(fromUri)) {

                    final String toPath = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.TO_PATH");

                    // Set the status
                    store.setStatus(fromUri, Status.DOWNLOADING);

                    // Broadcast
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if("com.mivorio.dev137436.app336974.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // Completed event:
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0 && store.contains(fromUri)) {

                    final String toPath = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.TO_PATH");

                    // Set the status
                    store.setDownloaded(fromUri, true);
                    // The downloaded flag is set before the status changes to DOWNLOADED.
                    store.setStatus(fromUri,
                            Status.DOWNLOADED
                    );

                    // autoPlay travels from download() through the downloader's extras and back,
                    // and is forwarded in the DOWNLOADED broadcast.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app336974.extra.AUTOPLAY", false);

                    // Broadcast
                    broadcastDownloaded(fromUri, toPath, autoPlay);
                }
            } else if("com.mivorio.dev137436.app336974.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Cancelled event:
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FROM_URI");
                // A cancellation only updates the status; no broadcast of its own is sent here.
                if(fromUri!=null && fromUri.length()>0 && store.contains(fromUri)) {

                    // Set the status
                    store.setStatus(fromUri,
                            Status.CANCELLED);
                }
            } else if("com.mivorio.dev137436.app336974.FileDownloader.broadcast.ERROR".equals(action)) {

                // Error event:
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0 && store.contains(fromUri)) {

                    // Set the status
                    store.setStatus(fromUri,
                            Status.ERROR);

                    // With a message, the error broadcast names the URI and carries the text;
                    // without one, it carries an empty FILE extra and no message.
                    String error = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.ERROR_MESSAGE");
                    if(error!=null && error.length()>0) {
                        broadcastError(fromUri, error);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Acts only on the outcome of the save this service started, matched by savingFileName. Any of
     * the three outcomes ends the save and then starts a load that was waiting on it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * The receiver gets the save status from the AudioCacheSaver.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //
            // Get the broadcast action
            //
            String action = intent.getAction();

            //
            // Check the status
            //
            if("com.mivorio.dev137436.app336974.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                // Completed event:
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FILENAME");
                // A result for any other file name, or one arriving after the save state was
                // cleared, is ignored.
                if(filename!=null && filename.equals(savingFileName)) {

                    // Broadcast
                    broadcastSaved(savingFileName);

                    // The save name must be cleared before the pending load runs: loadCache would
                    // otherwise see the same name still being saved and defer it again. Example:
                    // loadCache("a.dat") during a save of "a.dat" sets pending to "a.dat"; SAVED
                    // for "a.dat" clears the save name, then loadCache("a.dat") starts the loader.
                    AudioCacheService.this.isSaving = false;
                    AudioCacheService.this.savingFileName = "";

                    // Process pending
                    if(pendingFileName!=null && pendingFileName.length()>0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.mivorio.dev137436.app336974.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // Cancelled event:
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FILENAME");
                // A cancelled save still releases the waiting load, the same as a finished one.
                if(filename!=null && filename.equals(savingFileName)) {

                    // Broadcast
                    broadcastCancelled(savingFileName);

                    AudioCacheService.this.isSaving = false;
                    AudioCacheService.this.savingFileName = "";

                    // Process pending
                    if(pendingFileName!=null && pendingFileName.length()>0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.mivorio.dev137436.app336974.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // Error event:
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FILENAME");
                // An error also releases the waiting load; the error broadcast carries no file
                // name.
                if(filename!=null && filename.equals(savingFileName)) {

                    // Broadcast
                    broadcastError();

                    AudioCacheService.this.isSaving = false;
                    AudioCacheService.this.savingFileName = "";

                    // Process pending
                    if(pendingFileName!=null && pendingFileName.length()>0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on the outcome of the load this service started, matched by loadingFileName. On
     * LOADED the map in the broadcast replaces store; on cancel or error store and loadedFileName
     * stay as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * The receiver gets the load status from the AudioCacheLoader.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //
            // Get the broadcast action
            //
            String action = intent.getAction();

            //
            // Check the status
            //
            if("com.mivorio.dev137436.app336974.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // Completed event:
                String filename = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FILENAME");
                if(filename!=null && filename.equals(loadingFileName)) {

                    // Recorded so that onDestroy saves the cache back to the file it came from.
                    loadedFileName = filename;

                    // Replaces the whole store with the map from the loader; the previous map
                    // object and any changes made to it are dropped.
                    AudioCacheService.this.store = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app336974.extra.AUDIO_CACHE");

                    // A load of this file that was still waiting is now covered by this result, so
                    // it is cleared.
                    if(filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The new map has none of the old listener wiring, so the same re-broadcasting
                    // listener is attached again.
                    store.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String filename,
                                                    Status status) {
                            broadcastStatusChange(filename, status);
                            if(listener!=null) {
                                listener.onStatusChanged(filename, status);
                            }
                        }
                    });

                    // Broadcast
                    broadcastLoaded(filename);

                    // The loading state is cleared only after the LOADED broadcast has gone out.
                    AudioCacheService.this.isLoading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if("com.mivorio.dev137436.app336974.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Cancelled event:
                String filename = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FILENAME");
                if(filename!=null && filename.equals(loadingFileName)) {

                    // Broadcast
                    broadcastCancelled(filename);

                    AudioCacheService.this.isLoading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if("com.mivorio.dev137436.app336974.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // Error event:
                String filename = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FILENAME");
                if(filename!=null && filename.equals(loadingFileName)) {

                    // Broadcast
                    broadcastError();

                    AudioCacheService.this.isLoading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * The single external listener; it is not handed to store but called from the store's own
     * listener, so it survives store being replaced on load.
     */
    private AudioCacheStore.StatusListener listener;

    /**
     * Each delegating method returns false, Status.NONE, an empty string or CacheItem.empty() when
     * store is null, which is the case after onDestroy; setters do nothing then.
     */
    @Override
    public boolean isCached(String url) {
        return store!=null ? store.isCached(url) : false;
    }

    @Override
    public boolean contains(String url) {
        return store!=null ? store.contains(url) : false;
    }

    @Override
    public void setStatusListener(
            StatusListener statusListener) {
        // Replaces any earlier listener; null stops the forwarding, while the STATUS_CHANGE
        // broadcasts continue.
        this.listener = statusListener;
    }

    @Override
    public void setProgress(String key, int progress) {
        if(store!=null) store.setProgress(key, progress);
    }

    @Override
    public void setStatus(String key, int progress, Status status) {
        if(store!=null) store.setStatus(key, progress, status);
    }

    @Override
    public void setStatus(String key, Status status) {
        if(store!=null) store.setStatus(key, status);
    }

    @Override
    public Status getStatus(String key) {
        return store!=null ? store.getStatus(key) : Status.NONE;
    }

    @Override
    public void setPath(String key, String path) {
        if(store!=null) store.setPath(key, path);
    }

    @Override
    public String getPath(String key) {
        return store!=null ? store.getPath(key) : "";
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        if(store!=null) store.setDownloaded(key, downloaded);
    }

    @Override
    public String getDisplayName(String key) {
        return store!=null ? store.getDisplayName(key) : "";
    }

    @Override
    public String createPath(String filename) {
        return store!=null ? store.createPath(filename) : "";
    }

    @Override
    public String getCacheFolder() {
        return store!=null ? store.getCacheFolder() : "";
    }

    @Override
    public CacheItem getCacheItem(String url) {
        return store!=null ? store.getCacheItem(url) : CacheItem.empty();
    }

    /**
     * Set with savingFileName when a save starts and cleared when its result arrives or the
     * service is destroyed.
     */
    boolean isSaving;
    /**
     * Name of the save in flight, empty when none, and null until onCreate registers the saver
     * receiver.
     */
    String savingFileName;
    boolean isLoading;
    String loadingFileName;

    /**
     * Ignores an empty name, a missing store, or a name that is already being saved; otherwise
     * sends the whole map as a parcel to AudioCacheSaver. Only one save name is tracked: starting
     * a save of "b.dat" while "a.dat" is saving makes the later result for "a.dat" no longer
     * match, so it is ignored.
     */
    void saveCache(String filename) {
        if(filename==null || filename.length()<=0) return;
        if(store==null) return;
        if(filename.equals(savingFileName)) {
            return;
        }

        //
        // Start AudioCacheSaver
        //
        Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The map goes out in the intent, so the saver works on the state as of this call.
        saverIntent.putExtra("com.mivorio.dev137436.app336974.extra.AUDIO_CACHE", (AudioCacheMap)store);
        saverIntent.putExtra("com.mivorio.dev137436.app336974.extra.FILENAME",filename);

        // The save state is set before the service starts, so a result broadcast cannot arrive
        // ahead of it.
        AudioCacheService.this.isSaving = true;
        AudioCacheService.this.savingFileName = filename;

        startService(saverIntent);
    }

    /**
     * Ignores an empty name, a missing store, or a name already loading. The loader gets only the
     * file name and returns the map in its LOADED broadcast.
     */
    void loadCache(String filename) {
        if(filename==null || filename.length()<=0) return;
        if(store==null) return;
        if(filename.equals(loadingFileName)) {
            return;
        }
        // A load of the file being saved waits as pending until the save has ended.
        if(filename.equals(savingFileName)) {
            pendingFileName = filename;
            return;
        }

        //
        // Start AudioCacheLoader
        //
        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.mivorio.dev137436.app336974.extra.FILENAME",filename);

        AudioCacheService.this.isLoading = true;
        // As with saving, only one load name is tracked; a new load of another name makes the
        // earlier load's result no longer match.
        AudioCacheService.this.loadingFileName = filename;

        startService(loaderIntent);

        // Remove from pending
        if(filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Relays downloader progress under this service's own DOWNLOADING action with the source URI
     * and target path.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app336974.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app336974.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app336974.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Sent once the store is marked downloaded; autoPlay is the value given to download().
     */
    void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app336974.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app336974.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app336974.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev137436.app336974.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    /**
     * Sent from the delete task callback after the store has been updated.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app336974.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app336974.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app336974.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Called for every status change in store; the status goes out as the enum constant's name, a
     * String, under STATUS, and the key under FILE.
     */
    void broadcastStatusChange(String filename, Status status) {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app336974.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app336974.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev137436.app336974.extra.FILE", filename);
        sendBroadcast(intent);
    }

    /**
     * Error with both the item and a message, as sent for a failed download that came with a
     * message or a failed delete.
     */
    void broadcastError(String file, String message) {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app336974.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app336974.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app336974.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Error naming only the item, without a message.
     */
    void broadcastError(String file) {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app336974.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app336974.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Error with an empty FILE extra, used when no item or message is known, as for failed saves
     * and loads.
     */
    void broadcastError() {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app336974.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app336974.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; the file name goes under FILENAME, not
     * FILE.
     */
    void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev137436.app336974.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.mivorio.dev137436.app336974.extra.FILENAME", filename);
        sendBroadcast(cancelledIntent);
    }

    /**
     * Carries the name of the file that was written.
     */
    void broadcastSaved(String filename) {
        // Broadcast
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev137436.app336974.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev137436.app336974.extra.FILENAME", filename);
        sendBroadcast(savedIntent);
    }

    /**
     * Sent after the new store and its listener are in place, so a receiver can read the loaded
     * data at once.
     */
    void broadcastLoaded(String filename) {
        // Broadcast
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev137436.app336974.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.mivorio.dev137436.app336974.extra.FILENAME", filename);
        sendBroadcast(loadedIntent);
    }
}
