/*
 * Gives the app name's string resource id and resolves any string id through the given context.
 */
package com.calvotia.rezpectordev;

import android.content.Context;

/**
 * The name that a share names when there is no track to name: the app's name.
 */
public class LocaleUtils
{
    /** The string resource of that name. */
    public static int getAppNameResId(Context context)
    {
        return R.string.app_name;
    }

    public static String getString(Context context, int id)
    {
        return context.getString(id);
    }
}
