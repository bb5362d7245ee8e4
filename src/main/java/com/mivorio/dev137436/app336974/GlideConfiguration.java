package com.mivorio.dev137436.app336974;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Stores PREFER_ARGB_8888 on the builder.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
