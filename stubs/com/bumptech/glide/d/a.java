package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Stand-in for the image loader's module interface, under the obfuscated name the code imports:
 * a module applies its options to the builder.
 */
public interface a {
    void a(GlideBuilder builder);
}
