/*
 * An AdBase subclass whose every override answers negatively: ad type 0, no wish to show, no
 * usable activity or view, and no ad shown.
 */
package com.mivorio.dev137436.app336974;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev137436.app336974.AdManager.AdCallback;

public final class NoOpAdapterC extends AdBase
{
	@Override
	protected final int getAdType()
	{
		return 0;
	}

	@Override
	protected final boolean shouldShowAd()
	{
		return false;
	}

	@Override
	protected final boolean canShowOn(Activity activity, View view)
	{
		return false;
	}

	@Override
	public final boolean showAd(Activity activity, ViewGroup container, AdCallback callback)
	{
		// The container and callback are ignored; the result is always false.
		return false;
	}
}
