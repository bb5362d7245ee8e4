package com.mivorio.dev137436.app336974;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base for interstitial ads. The caller's pending action runs before showing, after showing, or on
 * close or failure, as set by getDisplayTiming().
 */
public abstract class InterstitialHelperBase {

    static Context appContext;
    static AudioItem currentItem = null;
    static boolean loading;
    static boolean awaitingItem;
    private static AudioServiceReceiver receiver;

    private Runnable pendingAction;

    /**
     * Registers at most once; later calls do nothing until unregister clears the receiver.
     */
    static void register(Context context) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app336974.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregister(Context context) {
        if (receiver != null) {
            try {
                // Throws IllegalArgumentException if not registered. The reference is cleared
                // anyway so register can run again.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    boolean enabled = true;

    protected abstract boolean isLoaded();

    /**
     * @param activityInstance The instance of Activity that is trying to show the ad
     * @return true if ok to show.
     */
    protected abstract boolean canShow(Activity activityInstance);

    protected abstract DisplayTiming getDisplayTiming();

    protected abstract void load();

    protected abstract boolean showAd(Activity hostActivity);

    protected void onReset() {
    }

    /**
     * Derived classes should call this when the ad was closed.
     */
    protected final void onClosed() {
        // Both close timings run the action on close; only RUN_ON_CLOSED_OR_FAILED also runs it on
        // failure.
        if (getDisplayTiming() == DisplayTiming.RUN_ON_CLOSED || getDisplayTiming() == DisplayTiming.RUN_ON_CLOSED_OR_FAILED)
            runPendingAction();
        AdHelper.notifyFinished();
    }

    /**
     * Derived classes should call this when the ad failed.
     */
    protected final void onFailed() {
        if (getDisplayTiming() == DisplayTiming.RUN_ON_CLOSED_OR_FAILED)
            runPendingAction();
        AdHelper.notifyFinished();
    }

    private void runPendingAction() {
        // Cleared after running, so the action runs at most once even though several paths call
        // this.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Shows the interstitial ad and runs the pending action according to the display timing.
     *
     * @return Whether the ad was shown or not.
     */
    public final boolean show(Activity hostActivity, Runnable pendingAction) {
        // Replaces any earlier action that has not yet run.
        this.pendingAction = pendingAction;

        // if we always want to run actions before showing don't hold them up
        if (getDisplayTiming() == DisplayTiming.RUN_BEFORE_SHOWING) {
            runPendingAction();
            AdHelper.notifyFinished();
        }

        boolean shown = showAd(hostActivity);

        // if we don't need to wait for ad finished or if ad was not displayed, then do any continuation now
        if (!shown || getDisplayTiming() == DisplayTiming.RUN_AFTER_SHOWING) {
            runPendingAction();
            AdHelper.notifyFinished();
        }

        return shown;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev137436.app336974.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app336974.extra.STATE");
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingItem is set updates
                        // currentItem.
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app336974.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
