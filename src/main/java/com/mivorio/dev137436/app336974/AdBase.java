package com.mivorio.dev137436.app336974;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network's adapter. No ad network is built in, so the adapters show nothing.
 */
public abstract class AdBase {
    protected abstract int getAdType();

    protected abstract boolean shouldShowAd();

    protected abstract boolean canShowOn(Activity activity, View view);

    public abstract boolean showAd(Activity activity, ViewGroup container, AdManager.AdCallback callback);
}
