/*
 * An AdBase subclass that refuses all ad display. Its type is 0 and each check answers false, so
 * no caller path through it ever shows an ad.
 */
package com.mivorio.dev137436.app336974;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev137436.app336974.AdManager.AdCallback;

public final class NoOpAdapterB extends AdBase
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
		// Returns false without using the activity, container or callback it is given.
		return false;
	}
}
