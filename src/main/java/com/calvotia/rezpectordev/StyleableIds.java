package com.calvotia.rezpectordev;

/** The attribute arrays that SlidingPanel and TintableImageView read, in the order they read them. */
public class StyleableIds
{
    public static class Styleable
    {
        public static final int[] SlidingPanel = { R.attr.duration };
        public static final int[] TintableImageView = { R.attr.tint };
    }
}
