/*
 * A Runnable that starts a stored animation on a view when it runs. It holds the view weakly, so a
 * pending run does not keep the view alive.
 */
package com.mivorio.dev137436.app336974;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable
{
	private final WeakReference<View> viewRef;
	private final Animation animation;

	public AnimationStarter(final View view, final Animation animation)
	{
		viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}

    @Override
	public final void run()
	{
		final View view = viewRef.get();
		// The start is skipped if the view was collected, no animation was given, or the view is
		// GONE.
		if (view != null && animation != null && view.getVisibility() != View.GONE)
		{
			view.startAnimation(animation);
		}
	}
}
