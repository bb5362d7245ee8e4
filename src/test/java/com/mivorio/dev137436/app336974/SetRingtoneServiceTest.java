/*
 * Runs SetRingtoneService synchronously with an asset-type AudioItem and checks two things: the
 * action of the broadcast it sends, and the default alarm sound it leaves behind. setAlarm builds
 * the intent, handles it on the test thread and returns the action of the first broadcast the
 * shadow application recorded.
 */
package com.mivorio.dev137436.app336974;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and broadcast actions share this prefix, which is the service's fully qualified class
     * name followed by a dot.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app336974.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    private String setAlarm(String asset) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = asset;
        builder.title = "Silence";
        builder.type = AudioItem.Type.ASSET;
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", builder.build())
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // handleIntent runs the service's work on the calling thread, so the broadcast and the
        // ringtone setting already exist when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        return shadowOf(app).getBroadcastIntents().get(0).getAction();
    }

    @Test
    public void anAssetBecomesTheDefaultAlarmSound() throws Exception {
        assertEquals(PREFIX + "RINGTONE_SET", setAlarm("silence.wav"));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertNotNull(alarm);
        try (InputStream asset = app.getAssets().open("silence.wav");
             InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            // Comparing the full byte streams checks that the alarm URI opens to the asset's own
            // content, not merely to some sound that resolves.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aMissingTrackIsAnError() {
        assertEquals(PREFIX + "ERROR", setAlarm("missing.wav"));
        // A failed copy must leave no default alarm behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
