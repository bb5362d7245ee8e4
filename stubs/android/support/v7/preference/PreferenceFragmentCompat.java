package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for the support library's PreferenceFragmentCompat, on the platform's Fragment. Its view
 * lists the screen's preferences as title and summary rows; a tapped row's preference takes the tap.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    /** Message 1 on mHandler: bind the screen's preferences to the list. */
    private static final int BIND_PREFERENCES = 1;

    /** The preference manager, made in onCreate before onCreatePreferences builds the screen. */
    protected PreferenceManager mPreferenceManager;
    /** Whether the view is created: a screen set after that is bound through message 1 on mHandler. */
    protected boolean mInitDone;
    /** Whether a screen is set, so the view binds it once created. */
    protected boolean mHavePrefs;
    protected final Handler mHandler = new Handler(Looper.getMainLooper(), message -> {
        if (message.what != BIND_PREFERENCES) {
            return false;
        }
        bindPreferences();
        return true;
    });
    private ListView list;

    /** Builds the screen into mPreferenceManager, called from onCreate. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    /** The current screen's preference with this key, or null. */
    public Preference findPreference(CharSequence key) {
        return mPreferenceManager == null || mPreferenceManager.mPreferenceScreen == null
                ? null : mPreferenceManager.mPreferenceScreen.findPreference(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(getActivity());
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(inflater.getContext());
        list.setOnItemClickListener((parent, row, position, id) ->
                ((Preference) parent.getItemAtPosition(position)).onClick());
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mHavePrefs) {
            bindPreferences();
        }
        mInitDone = true;
    }

    private void bindPreferences() {
        final List<Preference> preferences = mPreferenceManager.mPreferenceScreen.preferences;
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return preferences.size();
            }

            @Override
            public Preference getItem(int position) {
                return preferences.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).summary);
                return row;
            }
        };
        for (Preference preference : preferences) {
            preference.shownBy = adapter;
        }
        list.setAdapter(adapter);
    }
}
