package com.mivorio.dev137436.app336974;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, through the application context that the
 * app's components hand over.
 */
public final class ConnectivityChecker {
    private static Context appContext;

    private ConnectivityChecker() {
    }

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Whether a network is connected; false before any component handed over the context. */
    public static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isOnline() {
        return isConnected();
    }
}
