/*
 * An ImageView that tints its image with a color filter taken from a ColorStateList, using SRC_IN
 * by default. The list is read from the tint attribute or supplied through setTint or bindTint. A
 * stateful list is re-evaluated whenever the drawable state changes, so the color follows states
 * such as pressed.
 */
package com.mivorio.dev137436.app336974;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context)
    {
        // No attributes are read here, so no tint applies until setTint is called.
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initTint(context, attrs,0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initTint(context, attrs, defStyleAttr);
    }

    private void applyTint()
    {
        if (tintList != null)
        {
            // Color 0 is the fallback when the list has no entry for the current drawable state.
            this.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void initTint(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // A NotFoundException while resolving the tint is swallowed, leaving tintList with
        // whatever value it held at that point.
        try {
            if (null != context) {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView, defStyleAttr, 0);

                // A resource reference is resolved through AppCompatResources. Otherwise the value
                // is read directly, which yields null when the attribute is absent and leaves the
                // view untinted.
                final int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintId != 0)
                {
                    tintList = AppCompatResources.getColorStateList(context, tintId);
                }
                else
                {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // Ignore
        }
    }

    public static void bindTint(TintableImageView imageView, ObservableInt tintColor) {
        // The single color becomes a stateless list, so drawableStateChanged never reapplies it.
        ColorStateList tintList = ColorStateList.valueOf(tintColor.get());
        imageView.setTint(tintList, PorterDuff.Mode.SRC_IN);
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        tintList = tint;
        this.tintMode = tintMode;

        // A null tint removes the filter instead of keeping the previous color.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            this.invalidate();
        }
        else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        if (tintList != null && tintList.isStateful())
        {
            applyTint();
        }
    }
}
