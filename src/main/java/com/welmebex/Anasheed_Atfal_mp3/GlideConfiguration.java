package com.welmebex.Anasheed_Atfal_mp3;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    /**
     * Apply options to the given {@link GlideBuilder} builder.
     *
     * @param builder The builder to use to apply options.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Asks for 32-bit ARGB_8888 bitmaps, trading more memory for full colour and alpha.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
