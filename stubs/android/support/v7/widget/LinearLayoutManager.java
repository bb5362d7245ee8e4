/*
 * Unlike the library class, this stub lays out vertically only, ignores its context, and scrolls
 * the whole list view, deferring the scroll until rows are laid out.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the support library's LinearLayoutManager: the vertical list the RecyclerView
 * stand-in lays out, scrolled to a row and asked which row is the first fully shown.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {
    }

    @Override
    public void scrollToPosition(int position) {
        RecyclerView list = recyclerView;
        if (list == null || list.getChildCount() == 0 || list.isLayoutRequested()) {
            pendingPosition = position;
            return;
        }
        pendingPosition = -1;
        int index = Math.max(0, Math.min(position, list.getChildCount() - 1));
        int contentHeight = list.getChildAt(list.getChildCount() - 1).getBottom() + list.getPaddingBottom();
        int maxScroll = Math.max(0, contentHeight - list.getHeight());
        list.scrollTo(0, Math.min(list.getChildAt(index).getTop() - list.getPaddingTop(), maxScroll));
    }

    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView list = recyclerView;
        if (list != null) {
            int top = list.getScrollY();
            int bottom = top + list.getHeight();
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child.getTop() >= top && child.getBottom() <= bottom) {
                    return list.getChildLayoutPosition(child);
                }
            }
        }
        return -1;
    }
}
