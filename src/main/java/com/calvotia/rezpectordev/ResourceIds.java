package com.calvotia.rezpectordev;

/** The attribute array that AspectRatioImageView reads, in the order it reads it. */
public class ResourceIds
{
    public static class StyleableAttrs
    {
        public static final int[] AspectRatioImageView = { R.attr.fit, R.attr.parentId, R.attr.widthRatio, R.attr.heightRatio };
    }
}
