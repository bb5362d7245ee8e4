package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for the image loader's GlideBuilder: holds the decode format a module sets.
 */
public final class GlideBuilder {
    /** The decode format. */
    public DecodeFormat g;
}
