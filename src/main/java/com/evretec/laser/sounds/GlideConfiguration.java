package com.evretec.laser.sounds;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Requests PREFER_ARGB_8888 decoding, keeping full colour and alpha at four bytes per
        // pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
