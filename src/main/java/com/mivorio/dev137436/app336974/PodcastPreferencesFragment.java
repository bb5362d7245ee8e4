/*
 * Preference fragment for the podcast settings that shows each list preference's chosen entry as
 * its summary. onCreatePreferences inflates the XML into the manager's screen, installs it by hand
 * and keeps the DEFAULT_PLAY_MODE list preference. The fragment listens for shared-preference
 * changes only between onResume and onPause, so summaries update while it is visible.
 */
package com.mivorio.dev137436.app336974;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		if (this.mPreferenceManager == null)
			throw new RuntimeException("This should be called after super.onCreate.");

		final PreferenceScreen screen = this.mPreferenceManager.inflateFromResource(R.xml.podcast_preferences, this.mPreferenceManager.mPreferenceScreen);
		boolean bIsNewScreen = false;
		// Only a different screen object triggers onDetached() on the old one and replaces it. The
		// same screen leaves everything unchanged.
		if (screen != mPreferenceManager.mPreferenceScreen)
		{
			if (mPreferenceManager.mPreferenceScreen != null)
				mPreferenceManager.mPreferenceScreen.onDetached();
			mPreferenceManager.mPreferenceScreen = screen;
			bIsNewScreen = true;
		}

		// For a new non-null screen, message 1 is posted only after init is done and only if none
		// is already queued, so repeated installs do not stack messages.
		if (bIsNewScreen)
		{
			if (screen != null)
			{
				this.mHavePrefs = true;
				if (mInitDone && !mHandler.hasMessages(1))
					mHandler.obtainMessage(1).sendToTarget();
			}
		}

		PreferenceScreen s = this.mPreferenceManager.mPreferenceScreen;
		this.playModePreference = (ListPreference) s.findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (p != null)
			p.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The summary is set here because the listener is not registered yet and so missed any
		// change made while paused.
		this.playModePreference.setSummary(this.playModePreference.getEntry().toString());

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (p != null)
			p.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Preference pref = findPreference(key);
		// Only list preferences get a new summary. Any other key, or a key with no preference on
		// this screen, is ignored.
		if (pref instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}
}
