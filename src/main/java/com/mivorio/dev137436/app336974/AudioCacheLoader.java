/*
 * Runs each request on the IntentService worker thread. It reads the whole named file, parses it
 * as the JSON array that AudioCacheMap.toJson writes, and sends the map back in a broadcast.
 */
package com.mivorio.dev137436.app336974;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache map from the named file in the app's private files, then broadcasts
 * LOADED with the map, or ERROR when the file is unreadable. A missing file is an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FILENAME");
        // The reply starts as ERROR and becomes LOADED only on success, so a null filename or an
        // I/O or JSON failure leaves ERROR with no map attached.
        Intent broadcast = new Intent("com.mivorio.dev137436.app336974.AudioCacheLoader.broadcast.ERROR");
        if (filename != null) {
            try (InputStream in = openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies the stream in 8 KB chunks until read returns -1, so the whole file is in
                // memory before it is decoded as UTF-8.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                AudioCacheMap map = AudioCacheMap.fromJson(bytes.toString("UTF-8"));
                broadcast.setAction("com.mivorio.dev137436.app336974.AudioCacheLoader.broadcast.LOADED");
                broadcast.putExtra("com.mivorio.dev137436.app336974.extra.AUDIO_CACHE", map);
            } catch (FileNotFoundException e) {
                broadcast.setAction("com.mivorio.dev137436.app336974.AudioCacheLoader.broadcast.LOADED");
                broadcast.putExtra("com.mivorio.dev137436.app336974.extra.AUDIO_CACHE", new AudioCacheMap());
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename goes back with every reply, LOADED or ERROR, and is null when the request
        // had none.
        broadcast.putExtra("com.mivorio.dev137436.app336974.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
