/*
 * A WebView that joins nested scrolling as a vertical child. Each drag is first offered to the
 * scrolling parent, and the rest is split into what this view can scroll and what it cannot; the
 * remainder goes back to the parent. All NestedScrollingChild calls delegate to a
 * NestedScrollingChildHelper with touch type 0. onTouchEvent keeps lastY and nestedOffsetY across
 * the events of one gesture, resets the offset on ACTION_DOWN, and passes shifted copies of the
 * events to WebView's own handling.
 */
package com.mivorio.dev137436.app336974;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	private NestedScrollingChildHelper childHelper;

	/**
	 * This is the last finger y in view coordinates, corrected for how far the parent moved this
	 * view, so the next delta measures only the finger's travel.
	 */
	private int   lastY;
	/**
	 * Both arrays are reused across events. In dispatchNestedPreScroll, scrollConsumed receives the
	 * parent's consumption and scrollOffset receives this view's window offset.
	 */
	private final int[] scrollConsumed = new int[2];
	private final int[] scrollOffset   = new int[2];
	/**
	 * Sum of the window offsets reported during the current gesture. It is added to each incoming
	 * event so WebView sees coordinates as if the view had not moved.
	 */
	private       int   nestedOffsetY;

	public NestedScrollWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initNestedScrolling();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

        initNestedScrolling();
	}

	/**
	 * The helper must exist before setNestedScrollingEnabled runs, because that method delegates
	 * to it.
	 */
	private void initNestedScrolling()
	{
		childHelper = new NestedScrollingChildHelper(this);
		this.setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
	{
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY)
	{
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
	{
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
	{
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent()
	{
		return childHelper.hasNestedScrollingParent(0);
	}

	@Override
	public boolean isNestedScrollingEnabled()
	{
		return childHelper.mIsNestedScrollingEnabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		final int actionMasked = ev.getActionMasked();

		if (actionMasked == MotionEvent.ACTION_DOWN)
		{
			nestedOffsetY = 0;
		}

		// y is read before the offset is applied, so lastY stays in this view's own coordinates.
		int y = (int) ev.getY();
		ev.offsetLocation(0, nestedOffsetY);
		// The copy carries the offset so far, as the events before it did.
		MotionEvent vtev = MotionEvent.obtain(ev);

		boolean result = false;

		switch (actionMasked)
		{
			case MotionEvent.ACTION_DOWN:
				lastY = y;

				// start NestedScroll
				startNestedScroll(View.SCROLL_AXIS_VERTICAL);

				result = super.onTouchEvent(ev);
				break;

			case MotionEvent.ACTION_MOVE:
				int deltaY = lastY - y;

				// dispatch NestedPreScroll
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset))
				{
					// Example: a previous lastY of 500 and a y of 480 give a deltaY of 20. If the
					// parent takes 8 and moves the view up 8 (offset -8), deltaY becomes 12 and
					// lastY becomes 488.
					deltaY -= scrollConsumed[1];
					vtev.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}

				int oldY = getScrollY();
				lastY = y - scrollOffset[1];

				// Only the top edge is clamped. With oldY 5 and deltaY -12, newScrollY is 0,
				// dyConsumed is -5 and dyUnconsumed is -7, which is passed to the parent.
				int newScrollY = Math.max(0, oldY + deltaY);

				int dyConsumed = newScrollY - oldY;
				int dyUnconsumed = deltaY - dyConsumed;

				// dispatch NestedScroll
				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset))
				{
					lastY -= scrollOffset[1];
					vtev.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}

				result = super.onTouchEvent(vtev);
				vtev.recycle();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				// end NestedScroll
				stopNestedScroll();
				result = super.onTouchEvent(ev);
				break;
		}

		return result;

	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled)
	{
		this.childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes)
	{
		return this.childHelper.startNestedScroll(axes,0);
	}

	@Override
	public void stopNestedScroll()
	{
		this.childHelper.stopNestedScroll(0);
	}
}
