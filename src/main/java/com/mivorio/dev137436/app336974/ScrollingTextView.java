/*
 * TextView that always reports itself as focused and ignores focus losses, so behaviour that
 * depends on focus, such as a marquee, keeps running without the view holding real focus.
 */
package com.mivorio.dev137436.app336974;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect
            previouslyFocusedRect) {
        // Focus losses are dropped, so the view never leaves its focused state.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are likewise swallowed; only gains reach TextView.
        if(focused)
            super.onWindowFocusChanged(focused);
    }

}
