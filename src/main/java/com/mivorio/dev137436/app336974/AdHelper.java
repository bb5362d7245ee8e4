package com.mivorio.dev137436.app336974;

/**
 * Shows the app's ads through AdManager.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** An interstitial has finished; no ad network is built in, so nothing waits for it. */
    static void notifyFinished() {
    }
}
