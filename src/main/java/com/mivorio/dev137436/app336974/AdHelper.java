package com.mivorio.dev137436.app336974;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows the app's ads through AdManager.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Offers the banner slot to the ad adapters; the slot is hidden while no ad fills it. */
    public static void showBanner(Activity activity, LinearLayout slot) {
        if (slot == null) {
            return;
        }
        boolean shown = AdManager.showAd(activity, slot, null);
        slot.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            Analytics.trackBannerAd();
        }
    }

    /** An interstitial has finished; no ad network is built in, so nothing waits for it. */
    static void notifyFinished() {
    }
}
