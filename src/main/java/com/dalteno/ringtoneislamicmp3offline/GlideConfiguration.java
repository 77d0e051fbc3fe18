package com.dalteno.ringtoneislamicmp3offline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(final f_2 builder) {
        // --- Ensure all image respond to transparency and alpha.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
