/*
 * Both calls do nothing.
 */
package com.calvotia.rezpectordev;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network that puts a banner into a screen's ad container. The ad network is
 * not rebuilt: it loads nothing and leaves the container, which may be null, as it is.
 */
public class AdLoader
{
    public static void loadAd(Activity activity, LinearLayout layout)
    {
    }

    public static void refresh()
    {
    }
}
