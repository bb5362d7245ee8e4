package com.mivorio.dev137436.app336974;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store pages for the store this build is made for. No context reaches the callers' store
 * checks, so the store is a static setting.
 */
public final class MarketHelper {
    static final int GOOGLE_PLAY = 0;
    static final int AMAZON = 1;
    static final int ALTERNATE = 2;
    private static final String ALTERNATE_MARKET_URL = "https://galaxystore.samsung.com/detail/";

    /** This build is Google Play's. */
    static int market = GOOGLE_PLAY;

    private MarketHelper() {
    }

    public static boolean isAmazonMarket() {
        return market == AMAZON;
    }

    public static boolean isAlternateMarket() {
        return market == ALTERNATE;
    }

    /** The package a "details?id=" sublink names, or null for any other sublink. */
    private static String getPackageName(String sublink) {
        return sublink.startsWith("details?") ? Uri.parse("market://" + sublink).getQueryParameter("id") : null;
    }

    /** The Amazon app id for a sublink that names an app, or "" when it names none. */
    public static String getAmazonAppId(String sublink) {
        String packageName = getPackageName(sublink);
        return packageName != null && packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /** The alternate store's page for a sublink that names an app, or null when it names none. */
    public static String getAlternateMarketLink(Context context, String sublink) {
        String packageName = getPackageName(sublink);
        return packageName != null && packageName.length() > 0 ? ALTERNATE_MARKET_URL + packageName : null;
    }

    /** Views the store's own link, or the web address when no app takes the store's link. */
    public static void openMarketLink(Context context, String marketUri, String webUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
        }
        context.startActivity(intent);
    }
}
