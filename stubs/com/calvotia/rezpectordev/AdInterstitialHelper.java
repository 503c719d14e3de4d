/*
 * Always IDLE, never loaded, never shows: every check returns false.
 */
package com.calvotia.rezpectordev;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial. The ad network is not rebuilt: no ad ever loads, so
 * show() runs its pending action at once.
 */
public class AdInterstitialHelper extends InterstitialHelperBase
{
    @Override
    protected int getState()
    {
        return InterstitialState.IDLE;
    }

    @Override
    protected boolean canShow(Activity activity)
    {
        return false;
    }

    @Override
    protected boolean isLoaded()
    {
        return false;
    }

    @Override
    protected boolean showAd(Activity activity)
    {
        return false;
    }
}
