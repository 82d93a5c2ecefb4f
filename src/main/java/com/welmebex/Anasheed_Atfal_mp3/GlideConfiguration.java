package com.welmebex.Anasheed_Atfal_mp3;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /**
     * Apply options to the given {@link GlideBuilder} builder.
     *
     * @param builder The builder to use to apply options.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Asks for 32-bit ARGB_8888 bitmaps, trading more memory for full colour and alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
