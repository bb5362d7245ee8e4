package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.BaseAdapter;

/**
 * Stand-in for the support library's Preference: a key, a title and a summary, shown as a row of
 * the PreferenceFragmentCompat stand-in's list.
 */
public class Preference {
    /** android:title and android:key, in the ascending order obtainStyledAttributes needs. */
    private static final int[] ATTRS = {android.R.attr.title, android.R.attr.key};

    final Context context;
    final CharSequence title;
    final String key;
    CharSequence summary;
    /** The list adapter showing this preference, told when the summary changes; null when none. */
    BaseAdapter shownBy;

    Preference(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        title = a.getText(0);
        key = a.getString(1);
        a.recycle();
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (shownBy != null) {
            shownBy.notifyDataSetChanged();
        }
    }

    /** Called when the user taps the preference's row. */
    void onClick() {
    }
}
