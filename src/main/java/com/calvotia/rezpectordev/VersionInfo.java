/*
 * Looks up the app's own package info with no flags and returns its versionName. If the package
 * can't be found, it returns an empty string instead of throwing.
 */
package com.calvotia.rezpectordev;

import android.content.Context;
import android.content.pm.PackageManager;

/** The app's version, as its package declares it. */
public class VersionInfo
{
    public static String getVersionName(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }
}
