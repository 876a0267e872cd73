package com.mivorio.dev647204.app656641;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Only the decode format is changed; all other builder settings are left as they are.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decode bitmaps with full ARGB_8888 quality
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
