package com.mivorio.dev137436.app253562;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * Decoding prefers ARGB_8888, which uses four bytes per pixel and keeps alpha.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Apply options to the builder here.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
