/*
 * Keeps the interstitial state in InterstitialHelperBase's static fields. show sets them and
 * registers the receiver; onInterstitialFinished clears them and unregisters, so the two calls
 * must come in pairs.
 */
package com.calvotia.rezpectordev;

import android.app.Activity;

/**
 * Shows the interstitial before a launcher entry opens, and is told when it is over. While one is
 * awaited, InterstitialHelperBase's receiver keeps the item that the playback service pauses.
 */
public class InterstitialLoader
{
    static InterstitialHelperBase helper = new AdInterstitialHelper();

    static void show(Activity activity, Runnable action)
    {
        // The application context, not the activity, goes into the static field, so a finished
        // screen is not held by it.
        InterstitialHelperBase.context = activity.getApplicationContext();
        InterstitialHelperBase.awaitingItem = true;
        InterstitialHelperBase.register(InterstitialHelperBase.context);
        helper.show(activity, action);
    }

    static void onInterstitialFinished()
    {
        InterstitialHelperBase.awaitingItem = false;
        if (InterstitialHelperBase.context != null)
            InterstitialHelperBase.unregister(InterstitialHelperBase.context);
    }
}
