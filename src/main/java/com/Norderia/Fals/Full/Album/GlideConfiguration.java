package com.Norderia.Fals.Full.Album;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefers ARGB_8888 decoding: four bytes per pixel, with full alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
