package com.mivorio.dev137436.app336974;

import android.app.Activity;

public final class ActivityTracker {
    /** Told when an activity stops: ends the analytics session. */
    public static void activityStopped(Activity activity) {
        Analytics.endSession();
    }
}
