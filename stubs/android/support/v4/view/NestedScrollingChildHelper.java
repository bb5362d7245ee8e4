/*
 * Keeps one accepted parent and passes scroll, pre-scroll and fling calls to it. It measures how
 * far the view moved in its window around each scroll dispatch.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

/**
 * Stand-in for the support library's NestedScrollingChildHelper: dispatches a child view's nested
 * scroll to the first ancestor that accepts it, through the platform's ViewParent callbacks. It
 * never calls the view's own nested-scroll methods, which a child overrides to call this helper.
 */
public class NestedScrollingChildHelper {
    private final View view;
    private ViewParent nestedScrollingParent;
    public boolean mIsNestedScrollingEnabled;
    private final int[] location = new int[2];

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (mIsNestedScrollingEnabled) {
            stopNestedScroll(0);
        }
        mIsNestedScrollingEnabled = enabled;
    }

    /**
     * This stub ignores type: one parent serves touch and non-touch scrolls alike, whereas the
     * support library keeps a separate parent per type.
     */
    public boolean hasNestedScrollingParent(int type) {
        return nestedScrollingParent != null;
    }

    public boolean startNestedScroll(int axes, int type) {
        if (hasNestedScrollingParent(type)) {
            return true;
        }
        if (mIsNestedScrollingEnabled) {
            View child = view;
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
                if (parent.onStartNestedScroll(child, view, axes)) {
                    nestedScrollingParent = parent;
                    parent.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (parent instanceof View) {
                    child = (View) parent;
                }
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        if (nestedScrollingParent != null) {
            nestedScrollingParent.onStopNestedScroll(view);
            nestedScrollingParent = null;
        }
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (mIsNestedScrollingEnabled && nestedScrollingParent != null) {
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                startOffset(offsetInWindow);
                nestedScrollingParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                endOffset(offsetInWindow);
                return true;
            }
            clearOffset(offsetInWindow);
        }
        return false;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (mIsNestedScrollingEnabled && nestedScrollingParent != null) {
            if (dx != 0 || dy != 0) {
                startOffset(offsetInWindow);
                consumed[0] = 0;
                consumed[1] = 0;
                // A null consumed array throws in this stub, whereas the support library
                // substitutes its own scratch array.
                nestedScrollingParent.onNestedPreScroll(view, dx, dy, consumed);
                endOffset(offsetInWindow);
                return consumed[0] != 0 || consumed[1] != 0;
            }
            clearOffset(offsetInWindow);
        }
        return false;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mIsNestedScrollingEnabled && nestedScrollingParent != null
                && nestedScrollingParent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mIsNestedScrollingEnabled && nestedScrollingParent != null
                && nestedScrollingParent.onNestedPreFling(view, velocityX, velocityY);
    }

    private void startOffset(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(location);
            offsetInWindow[0] = location[0];
            offsetInWindow[1] = location[1];
        }
    }

    private void endOffset(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(location);
            offsetInWindow[0] = location[0] - offsetInWindow[0];
            offsetInWindow[1] = location[1] - offsetInWindow[1];
        }
    }

    private static void clearOffset(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            offsetInWindow[0] = 0;
            offsetInWindow[1] = 0;
        }
    }
}
