/*
 * Base screen for one feed's item list. On create and on resume, refreshFeed stores a channel row
 * for the feed URL and reads its last_update. When that date is missing or older than five
 * minutes, it registers a receiver and starts YouTubeService, and the receiver stamps last_update
 * once the service reports the feed done. A cursor loader queries the channel's items and swaps
 * them into the subclass adapter. Animation requests that arrive before the options menu exists
 * wait in refreshPending. onPause unregisters both receivers and stops the service.
 */
package com.mivorio.dev137436.app336974;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioActivity
		implements LoaderManager.LoaderCallbacks {

	/**
	 * The feed this screen shows; its onCreate sets it.
	 */
	private String feedUrl = null;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	protected FeedAdapter adapter;
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;
	private MenuItem refreshItem;
	private boolean refreshPending;
	/**
	 * -1 means not yet read; onCreate loads it from AdConfig once per instance.
	 */
	int adMode = -1;

	protected abstract FeedAdapter createAdapter();

	protected abstract void onRefreshDone();

	protected abstract void clearFeed();

	protected abstract String getFeedUrl();

	/**
	 * The null check keeps repeated calls from registering twice. onPause clears the field so that
	 * onResume can register again.
	 */
	private void registerStartReceiver() {
		if (this.startReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app336974.intent.action.FEED_STARTING") ;
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.startReceiver = new YouTubeStartReceiver();
			registerReceiver(this.startReceiver, filter);
		}
	}

	/**
	 * Stays -1 until refreshFeed finds the channel row; onCreateLoader uses it in its selection.
	 */
	private long channelId = -1;

	public final void refreshFeed(boolean forceRefresh) {
		// A non-null responseReceiver means a refresh is in flight, so further calls are ignored
		// until it is unregistered. A null or empty feed URL does nothing.
		if (this.responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
			values.put("link", feedUrl);
			// The id at the end of the returned URI becomes channelId, and that row is queried for
			// last_update.
			Uri uri = resolver.insert(FeedContract.Channels.CONTENT_URI, values);
			boolean doRefresh = false;
			String now = TimeUtils.now();
			Cursor c = resolver.query(uri, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				channelId = ContentUris.parseId(uri);
				if (!forceRefresh) {
					String lastDate = c.getString(c.getColumnIndexOrThrow("last_update"));
					// A null or empty date, or one TimeUtils cannot parse, forces a refresh.
					// Otherwise a refresh runs when last plus five minutes is before now. For a
					// row stamped at 10:00, a check at 10:04 skips the refresh and one at 10:06
					// runs it.
					doRefresh = lastDate == null || lastDate.equals("");
					if (!doRefresh) {
						Date last = TimeUtils.parse(lastDate);
						doRefresh = last == null;
						if (!doRefresh) {
							// A stored feed counts as current for five minutes
							Calendar cal = Calendar.getInstance();
							cal.setTime(last);
							cal.add(Calendar.MINUTE, 5);
							Date validUntil = cal.getTime();
							Date today = TimeUtils.parse(now);
							doRefresh = validUntil == null || today == null || validUntil.compareTo(today) < 0;
						}
					}
				}
				else doRefresh = true;
				c.close();
			}
			// When the query returns no row, doRefresh stays false and no service is started.
			if (doRefresh) {
				if (!forceRefresh) {
					// Only automatic refreshes clear the feed first; a menu refresh leaves the
					// current items showing.
					clearFeed();
				}
				IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app336974.intent.action.FEED_PROCESSED") ;
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				responseReceiver = new YouTubeResponseReceiver();
				registerReceiver(responseReceiver, filter);
				ContentValues channelValues = new ContentValues();
				// last_update is blanked before the service starts, so a refresh that never
				// reports done looks stale at the next check.
				channelValues.put("last_update", "");
				resolver.update(FeedContract.Channels.CONTENT_URI, channelValues,
						"_id=?", new String[] { channelId + "" });
				Intent youTubeServiceIntent = new Intent(this, YouTubeService.class);
				youTubeServiceIntent.putExtra("URL", feedUrl);
				youTubeServiceIntent.putExtra("CHANNEL_ID", channelId);
				youTubeServiceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
				startService(youTubeServiceIntent);
			}
			else {
				unregisterResponseReceiver();
			}
		}
	}

	protected final void unregisterResponseReceiver() {
		if (this.responseReceiver != null) {
			unregisterReceiver(this.responseReceiver);
			this.responseReceiver = null;
		}
	}

	private int startCount = 0, endCount = 0, pendingCount = 0;

	/**
	 * Without a menu item, the request is stored in refreshPending and replayed by
	 * onCreateOptionsMenu.
	 */
	protected final void startRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.g.b(this.refreshItem);
			refreshPending = false;
		}
		else this.refreshPending = true;
	}

	protected final void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.g.a(this.refreshItem);
		}
		// onRefreshDone runs even when there is no menu item, which includes every onPause.
		onRefreshDone();
		refreshPending = false;
	}

	private int retryCount = 0;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		feedUrl = getFeedUrl();

		if (adMode == -1) adMode = AdConfig.getAdMode(this);

		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		this.adapter = createAdapter();
		if (adapter != null) this.recyclerView.setAdapter(this.adapter);

		registerStartReceiver();
		// refreshFeed runs before initLoader so that channelId is set when onCreateLoader builds
		// its selection.
		refreshFeed(false);
		if (feedUrl != null && !feedUrl.equals("")) getSupportLoaderManager().initLoader(1, null, this);

		LinearLayout bannerLayout =
				(LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, bannerLayout);
	}

	//region LoaderCallbacks<Cursor> Members

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		String[] projection = new String[] {
				"_id",
				"title",
				"video_id",
				"description",
				"pubdate",
				"thumb"
		};
		String selection = "channel_id = ?";
		String channelIdString = Long.toString(channelId);
		String[] selectionArgs = new String[] { channelIdString };
		// A per-channel date kept under the channel id. When it is present, only items with
		// last_update at or after that date are loaded.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app336974.YouTubeRefreshDates", Context.MODE_PRIVATE);
		String lastRefreshDate = null;
		if (prefs != null) lastRefreshDate = prefs.getString(channelIdString, null);
		if (lastRefreshDate != null) {
			selection += " AND last_update >= ?";
			selectionArgs = new String[] { channelIdString, lastRefreshDate };
		}
		return new CursorLoader(
				this,
				FeedContract.Items.CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				null
		);
	}

	@Override
	public void onLoadFinished(Loader cursorLoader, Object o) {
		Cursor cursor = (Cursor)o;
		switch (cursorLoader.getId()) {
			case 1: adapter.swapCursor(cursor); break;
		}
	}

	@Override
	public void onLoaderReset(Loader cursorLoader) {
		adapter.swapCursor(null);
	}

	//endregion

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feed_options_menu, menu);
		this.refreshItem = menu.findItem(R.id.refresh);
		// Replays an animation request made before the menu existed.
		if (this.refreshPending) startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Forces a refresh regardless of age, unless one is already running.
			case R.id.refresh: refreshFeed(true); break;
			default: result = super.onOptionsItemSelected(item); break;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Teardown is undone by onResume, which registers the start receiver again and calls
		// refreshFeed(false). A refresh cut short here is rerun there, because its last_update was
		// left blank.
		if (this.startReceiver != null) {
			unregisterReceiver(this.startReceiver);
			this.startReceiver = null;
		}
		unregisterResponseReceiver();
		stopRefreshAnimation();
		stopService(new Intent(this, YouTubeService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerStartReceiver();
		refreshFeed(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public class YouTubeStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String feed = intent.getStringExtra("URL");
			if (feed != null && feed.equals(feedUrl)) startRefreshAnimation();
		}
	}

	public class YouTubeResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String feed = intent.getStringExtra("URL");
			// A missing STARTING extra counts as done.
			boolean done = !intent.getBooleanExtra("STARTING", false);
			if (intent.getAction().equals("com.mivorio.dev137436.app336974.intent.action.FEED_STARTING")) {
				startRefreshAnimation();
			}
			else
			if (feed != null && feed.equals(feedUrl)) {
				// Completion stops the animation and unregisters the receiver so refreshFeed may
				// run again. It then stamps last_update with the current time, which keeps the
				// data fresh for the next five minutes.
				if (done) {
					stopRefreshAnimation();
					unregisterResponseReceiver();
					String now = TimeUtils.now();
					ContentResolver resolver = getContentResolver();
					ContentValues values = new ContentValues();
					values.put("last_update", now);
					resolver.update(FeedContract.Channels.CONTENT_URI, values,
							"_id=?", new String[] { channelId + "" });
				} else startRefreshAnimation();
			}
		}
	}
}
