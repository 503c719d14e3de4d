/*
 * Plain int constants for the ad's life cycle, from idle to showing, compared with ==.
 */
package com.calvotia.rezpectordev;

/** The states of an interstitial ad, as InterstitialHelperBase.getState() reports them. */
public class InterstitialState
{
    public static final int IDLE = 0;
    public static final int LOADING = 1;
    public static final int LOADED = 2;
    public static final int SHOWING = 3;
}
