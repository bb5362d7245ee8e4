package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's PreferenceScreen: the preferences of one screen, in order.
 */
public class PreferenceScreen {
    final List<Preference> preferences = new ArrayList<Preference>();

    /** onDetached: the screen is replaced, so its preferences leave the list showing them. */
    public void l() {
        for (Preference preference : preferences) {
            preference.shownBy = null;
        }
    }

    /** findPreference: the preference with this key, or null. */
    public Preference b(String key) {
        for (Preference preference : preferences) {
            if (key.equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }
}
