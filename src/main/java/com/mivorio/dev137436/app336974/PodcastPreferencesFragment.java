package com.mivorio.dev137436.app336974;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public final void a()
	{
		if (this.a_4 == null)
			throw new RuntimeException("This should be called after super.onCreate.");

		final PreferenceScreen screen = this.a_4.a(R.xml.podcast_preferences, this.a_4.c_3);
		final PreferenceManager metadataManager = this.a_4;
		boolean bIsNewScreen = false;
		// Only a different screen object triggers l() on the old one and replaces it. The same
		// screen leaves everything unchanged.
		if (screen != metadataManager.c_3)
		{
			if (metadataManager.c_3 != null)
				metadataManager.c_3.l();
			metadataManager.c_3 = screen;
			bIsNewScreen = true;
		}

		if (bIsNewScreen)
		{
			if (screen != null)
			{
				this.b = true;
				// Message 1 is queued at most once.
				if (c_3 && !e.hasMessages(1))
					e.obtainMessage(1).sendToTarget();
			}
		}

		PreferenceScreen s = this.a_4.c_3;
		// The screen must hold a ListPreference keyed DEFAULT_PLAY_MODE, because onResume uses it
		// without a null check.
		this.playModePreference = (ListPreference) s.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause()
	{
		// The listener is registered only between onResume and onPause. Changes made while paused
		// show only after onResume refreshes the play mode.
		super.onPause();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (p != null)
			p.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.playModePreference.a((CharSequence) this.playModePreference.f().toString());

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (p != null)
			p.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Preference pref = a(key);
		// Keys that are not ListPreferences are ignored.
		if (pref instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}
}
