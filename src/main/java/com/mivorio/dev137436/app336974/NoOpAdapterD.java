/*
 * An AdBase subclass that reports ad type 0 and answers false to every show check and show
 * request, so it never displays anything.
 */
package com.mivorio.dev137436.app336974;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev137436.app336974.AdManager.AdCallback;

public final class NoOpAdapterD extends AdBase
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
		// Returns false and leaves the container and callback untouched.
		return false;
	}
}
