package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's ListPreference: a value chosen from its entries, stored as a
 * string under its key in the default SharedPreferences. A tap offers the entries in a platform
 * AlertDialog; the chosen value is stored, which tells the registered change listeners.
 */
public class ListPreference extends Preference {
    /** android:entries, defaultValue and entryValues, in ascending order. */
    private static final int[] ATTRS = {
            android.R.attr.entries, android.R.attr.defaultValue, android.R.attr.entryValues};

    private final CharSequence[] entries;
    private final String defaultValue;
    private final CharSequence[] entryValues;

    ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        entries = a.getTextArray(0);
        defaultValue = a.getString(1);
        entryValues = a.getTextArray(2);
        a.recycle();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The index of the stored value (or the default) among the entry values, or -1. */
    private int valueIndex() {
        String value = preferences().getString(key, defaultValue);
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The entry shown for the current value, or null when the value has none. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index < 0 ? null : entries[index];
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), (dialog, which) -> {
                    preferences().edit().putString(key, entryValues[which].toString()).apply();
                    dialog.dismiss();
                })
                .show();
    }
}
