/*
 * Configures Glide at startup: applyOptions asks decoders to prefer the 32-bit ARGB_8888 format so
 * images keep alpha, and registerComponents adds nothing.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // --- Ensure all image respond to transparency and alpha.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * No custom loaders or decoders are registered.
     */
    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
