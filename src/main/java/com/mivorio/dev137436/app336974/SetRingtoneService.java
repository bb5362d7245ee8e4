/*
 * Handles each request on the IntentService worker thread, reading the track, its asset folder and
 * the ringtone type from PREFIX-named extras. openAudio picks the source stream, and store writes
 * it out: through the media store on Android 10 and later, or as a file in a public directory
 * before that. A default is set only when store returns a content Uri, and any IOException or
 * RuntimeException along the way leaves the broadcast as ERROR.
 */
package com.mivorio.dev137436.app336974;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio into shared
 * storage, registers it with the media store, sets it as the default of that type, then
 * broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * PREFIX names both the extra keys and the two broadcast actions, e.g. PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev137436.app336974.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When no type is given, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result stays ERROR unless the default is actually set.
        String result = "ERROR";
        if (item != null && item.uri != null) {
            // try-with-resources closes the source stream after store, whether store succeeds or
            // throws.
            try (InputStream in = openAudio(item, folder)) {
                Uri uri = store(in, item, type);
                if (uri != null) {
                    // If the system refuses the settings write, the exception lands in the catch
                    // below and the result stays ERROR.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = "RINGTONE_SET";
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /** The track's audio, from the web, the assets or a local file. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // Sources are checked in order: remote first, then asset, and anything else is read as a
        // local file from the uri's path.
        if (item.isRemote()) {
            return HttpFetcher.open(item.uri, "audio/*", null, 30000, 60000).getInputStream();
        }
        if (item.isAsset()) {
            // A non-empty folder is joined in front of the name; for example, folder "tracks" and
            // uri "a.mp3" open "tracks/a.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    /** Copies the audio into the shared folder for its type, registered with the media store. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // NOTIFICATION maps to the notifications folder and ALARM to the alarms folder; every
        // other type value, TYPE_RINGTONE included, uses the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one flag is true; any other type value sets all three
        // to false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        // On Android 10 and later, RELATIVE_PATH places the entry, and the bytes go through the
        // resolver, so no file path is needed. A null insert skips the copy and returns null,
        // which ends in ERROR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            }
            return uri;
        }
        // Before Android 10, the file is written first and then registered through its absolute
        // path in the DATA column.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    /**
     * Neither stream is closed here; the callers' try-with-resources blocks close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
