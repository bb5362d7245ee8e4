package com.mivorio.dev137436.app336974;

/**
 * The view attributes that aapt generates in R.
 */
final class Attrs {
    private Attrs() {
    }

    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
