package com.mivorio.dev137436.app336974;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part for the app in Robolectric: the app's own services, created once, are what
 * binding to them gives, and each intent the app starts a service with is handed to that service.
 * Background tasks run inline, so the app settles in one go.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    private final Intent audioBinding = new Intent("com.mivorio.dev137436.app336974.audio.action.START", null, app, AudioService.class);
    private final Intent cacheBinding = new Intent(app, AudioCacheService.class);
    private int startId;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBinding,
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBinding,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Hands each started service its intent, as Android does, until the app is idle. */
    @SuppressWarnings("unchecked")
    void settle() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists the intents of bindService among the started ones; binding starts nothing.
            if (intent.filterEquals(audioBinding) || intent.filterEquals(cacheBinding)) {
                continue;
            }
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (service == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, ++startId);
            } else {
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
