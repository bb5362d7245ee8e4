/*
 * Serialises the map from the intent's extras on the IntentService worker thread, then reports the
 * outcome in a broadcast whose action ends in the result word.
 */
package com.mivorio.dev137436.app336974;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the audio cache map to the named file in the app's private files, then broadcasts SAVED
 * or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev137436.app336974.extra.AUDIO_CACHE");
        // Stays ERROR unless the write completes, which covers a missing filename or map as well
        // as a failed write.
        String result = "ERROR";
        if (filename != null && map != null) {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev137436.app336974.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed back, null when none was given.
        broadcast.putExtra("com.mivorio.dev137436.app336974.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
