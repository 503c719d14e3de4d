package com.calvotia.rezpectordev;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 params)
    {
        params.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
