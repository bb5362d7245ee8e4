package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's PreferenceScreen: the preferences of one screen, in order.
 */
public class PreferenceScreen {
    final List<Preference> preferences = new ArrayList<Preference>();

    /** The screen is replaced, so its preferences leave the list showing them. */
    public void onDetached() {
        for (Preference preference : preferences) {
            preference.shownBy = null;
        }
    }

    /** The preference with this key, or null. */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (key.equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }
}
