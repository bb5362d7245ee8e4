package com.mivorio.dev137436.app336974;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads the colours of the app's themes.
 */
public final class CustomThemeManager {
    private CustomThemeManager() {
    }

    /** The theme a theme attribute names, or 0 when the current theme has none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary colour of a theme, the background of what it styles. */
    public static int getBackgroundColor(Context context, int themeResId) {
        TypedArray colors = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.colorPrimary});
        int color = colors.getColor(0, Color.BLACK);
        colors.recycle();
        return color;
    }

    /** White on a dark background, black on a light one. */
    public static int getContrastColor(int backgroundColor) {
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The text colour toned towards the background, for what stands beside the text. */
    public static int getAccentColor(int baseColor, int textColor) {
        return Color.rgb((Color.red(baseColor) + 3 * Color.red(textColor)) / 4,
                (Color.green(baseColor) + 3 * Color.green(textColor)) / 4,
                (Color.blue(baseColor) + 3 * Color.blue(textColor)) / 4);
    }
}
