package android.support.v4.view;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the support library's MenuItemCompat, under the obfuscated name the code imports:
 * a menu item's progress, shown as the platform's sync icon on the disabled item, and hidden.
 */
public final class g {
    private static final Map<MenuItem, Drawable> icons = new WeakHashMap<MenuItem, Drawable>();

    private g() {
    }

    /** Shows the item's progress. */
    public static void b(MenuItem item) {
        if (!icons.containsKey(item)) {
            icons.put(item, item.getIcon());
        }
        item.setIcon(android.R.drawable.ic_popup_sync).setEnabled(false);
    }

    /** Hides the item's progress. */
    public static void a(MenuItem item) {
        if (icons.containsKey(item)) {
            item.setIcon(icons.remove(item));
        }
        item.setEnabled(true);
    }
}
