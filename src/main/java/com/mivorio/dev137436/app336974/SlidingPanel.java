/*
 * A LinearLayout that loads a fade animation whose length comes from the styled duration
 * attribute, and that hides itself with GONE when the fade ends. SavedState carries one int
 * through a Parcel, after the superclass state.
 */
package com.mivorio.dev137436.app336974;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both default style arguments are 0, so only the XML attributes and the theme can supply
        // duration.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // 300 ms when the attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Field initializers run right after super(...) and before the constructor body. So this null
     * is assigned first, and the listener below already exists when the constructor loads and
     * wires the animation.
     */
    private Animation fadeAnimation = null;
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the faded panel no longer takes space in the layout.
            setVisibility(GONE);
        }
    };

    static class SavedState extends BaseSavedState {
        int state;
        /**
         * Reads in the same order writeToParcel writes: superclass state first, then the int.
         */
        private SavedState(Parcel in) {
            super(in);
            state = in.readInt();
        }
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(state);
        }
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
