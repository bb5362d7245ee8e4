/*
 * Same scrim painting as the frame layout variant, applied to a LinearLayout: the insetForeground
 * drawable is drawn over the top, bottom, left and right inset strips after the children draw. It
 * reads the frame layout's styleable attributes, so both take the same XML attribute. Insets
 * arrive through fitSystemWindows, which keeps a copy, enables drawing when a drawable exists and
 * schedules a redraw.
 */
package com.mivorio.dev137436.app336974;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes (context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes (context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            // No scrim is drawn before insets are known; fitSystemWindows re-enables drawing.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Children draw first, so the scrim ends up on top of them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        if (insets != null && scrimDrawable != null) {
            final int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            // With width 1080 and a right inset of 48, the right strip covers x 1032 to 1080,
            // between the top and bottom strips.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so later changes to the passed Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        postInvalidateOnAnimation();
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the drawable request redraws of this view, for example while animating; the
        // callback is cleared on detach.
        if (scrimDrawable != null) scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }

    public interface InsetsCallback {

    }
}
