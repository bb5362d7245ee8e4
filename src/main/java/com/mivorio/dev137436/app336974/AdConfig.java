package com.mivorio.dev137436.app336974;

import android.content.Context;

/**
 * Which ads the app shows.
 */
public final class AdConfig {
    /** No ad network is built in. */
    static final int AD_MODE_NONE = 0;

    private AdConfig() {
    }

    public static int getAdMode(Context context) {
        return AD_MODE_NONE;
    }
}
