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
 * Stand-in for the support library's PreferenceFragmentCompat, on the platform's Fragment, under
 * the obfuscated member names the code uses. Its view lists the screen's preferences as title and
 * summary rows; a tapped row's preference takes the tap.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    /** Message 1 on e: bind the screen's preferences to the list. */
    private static final int BIND_PREFERENCES = 1;

    /** The preference manager, made in onCreate before a() builds the screen. */
    protected PreferenceManager a_4;
    /** Whether the view is created: a screen set after that is bound through message 1 on e. */
    protected boolean c_3;
    /** Whether a screen is set, so the view binds it once created. */
    protected boolean b;
    protected final Handler e = new Handler(Looper.getMainLooper(), message -> {
        if (message.what != BIND_PREFERENCES) {
            return false;
        }
        bindPreferences();
        return true;
    });
    private ListView list;

    /** onCreatePreferences: builds the screen into a_4, called from onCreate. */
    public abstract void a();

    /** findPreference: the current screen's preference with this key, or null. */
    public Preference a(String key) {
        return a_4 == null || a_4.c_3 == null ? null : a_4.c_3.b(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_4 = new PreferenceManager(getActivity());
        a();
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
        if (b) {
            bindPreferences();
        }
        c_3 = true;
    }

    private void bindPreferences() {
        final List<Preference> preferences = a_4.c_3.preferences;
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
