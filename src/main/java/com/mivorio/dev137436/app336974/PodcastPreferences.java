/*
 * Podcast settings screen. The activity hosts PodcastPreferencesFragment in its content container,
 * uses the layout's toolbar as its action bar with an up button that closes it, and reports its
 * stop to ActivityTracker. getDefaultPlayMode reads the same DEFAULT_PLAY_MODE key that the
 * fragment's list preference edits, so other code can get the chosen PlayMode without opening this
 * screen.
 */
package com.mivorio.dev137436.app336974;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	/**
	 * Returns STREAM when nothing is stored. A stored value must be the name of a PlayMode
	 * constant, because valueOf throws otherwise.
	 */
	public static PlayMode getDefaultPlayMode(Context context)
	{
		PlayMode result = PlayMode.STREAM;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPrefs != null)
		{
			String playMode = sharedPrefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			result = PlayMode.valueOf(playMode);
		}

		return result;
	}

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment());
		transaction.commit();

		this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		if (this.toolbar != null)
			this.setSupportActionBar(this.toolbar);

		// get a reference to the app bar component and configure it
		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Up closes the activity, but the item is still passed on to super.
		if (item.getItemId() == android.R.id.home)
			this.finish();

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		ActivityTracker.activityStopped(this);
	}
}
