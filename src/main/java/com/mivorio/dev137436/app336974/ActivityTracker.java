package com.mivorio.dev137436.app336974;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Follows the app's activities: their content ad slot, and when they stop and come back.
 */
public final class ActivityTracker {
    private static WeakReference<Activity> adActivity = new WeakReference<Activity>(null);
    private static WeakReference<LinearLayout> adSlot = new WeakReference<LinearLayout>(null);

    private ActivityTracker() {
    }

    /** Offers the activity's content ad slot to the ads, and keeps it to offer again on a restart. */
    public static void setupContentAd(Activity activity, LinearLayout slot) {
        adActivity = new WeakReference<Activity>(activity);
        adSlot = new WeakReference<LinearLayout>(slot);
        AdHelper.showBanner(activity, slot);
    }

    /** An activity came back: its content ad slot is offered again. */
    public static void onActivityRestart() {
        Activity activity = adActivity.get();
        LinearLayout slot = adSlot.get();
        if (activity != null && slot != null) {
            AdHelper.showBanner(activity, slot);
        }
    }

    /** Told when an activity stops: ends the analytics session. */
    public static void activityStopped(Activity activity) {
        Analytics.endSession();
    }
}
