/*
 * Each resolver wraps one attribute in a one-element array, reads index 0 from the TypedArray the
 * theme returns, and recycles the array before returning, so no TypedArray outlives the call.
 * resolveColor, resolveResourceId and getTextColor fall back to 0, while getSecondaryTextColor
 * falls back to the caller's value. obtainStyle returns a wrapper whose lookups see the overlay
 * style, and that wrapper can be passed back into these resolvers.
 */
package com.calvotia.rezpectordev;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the theme. The screens tint their controls with the text colours of
 * the theme that the toolbar_theme attribute names: the primary one for what is on, the secondary
 * one for what is off.
 */
public class ThemeUtils
{
    /** The colour that a theme attribute holds, 0 when it holds none. */
    public static int resolveColor(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        // The read must come before recycle, because the array may be reused once it is recycled.
        values.recycle();
        return color;
    }

    /** The resource that a theme attribute names, 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int id = values.getResourceId(0, 0);
        values.recycle();
        return id;
    }

    /** The context's theme with the given style laid over it. */
    public static Context obtainStyle(Context context, int styleId)
    {
        return new ContextThemeWrapper(context, styleId);
    }

    public static int getTextColor(Context context)
    {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context context, int fallback)
    {
        // Unlike resolveColor, a missing secondary colour gives the caller's fallback instead of
        // 0.
        TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
