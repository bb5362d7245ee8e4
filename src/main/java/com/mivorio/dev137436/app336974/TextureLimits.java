package com.mivorio.dev137436.app336974;

/**
 * The largest bitmap a hardware-accelerated canvas takes, as MaxTextureSizeLinearLayout last read
 * it; 0 until it has drawn.
 */
final class TextureLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;

    private TextureLimits() {
    }
}
