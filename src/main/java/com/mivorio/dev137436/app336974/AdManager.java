package com.mivorio.dev137436.app336974;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Offers an ad slot to the app's ad adapters in turn.
 */
public final class AdManager {
    private static final AdBase[] ADAPTERS = {
            new NoOpAdapterA(), new NoOpAdapterB(), new NoOpAdapterC(), new NoOpAdapterD()
    };

    private AdManager() {
    }

    /** Told of an ad shown in a slot. */
    public interface AdCallback {
    }

    /** Returns whether one of the adapters showed an ad in the container. */
    static boolean showAd(Activity activity, ViewGroup container, AdCallback callback) {
        for (AdBase adapter : ADAPTERS) {
            if (adapter.shouldShowAd() && adapter.canShowOn(activity, container)
                    && adapter.showAd(activity, container, callback)) {
                return true;
            }
        }
        return false;
    }
}
