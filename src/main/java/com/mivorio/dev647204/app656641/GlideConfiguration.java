/*
 * Glide module whose only effect is to make Glide decode bitmaps as ARGB_8888.
 */
package com.mivorio.dev647204.app656641;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode bitmaps with full ARGB_8888 quality
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default components.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
