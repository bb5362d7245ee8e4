package com.mivorio.dev137436.app336974;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's name and colour.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The primary colour of the context's theme. */
    public static int getThemeColor(Context context) {
        TypedArray colors = context.obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
        int color = colors.getColor(0, -1);
        colors.recycle();
        return color;
    }

    /** The app's name as the launcher shows it, whatever the theme colour. */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
