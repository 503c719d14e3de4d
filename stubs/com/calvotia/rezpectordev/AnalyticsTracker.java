/*
 * One shared, inert instance.
 */
package com.calvotia.rezpectordev;

/**
 * Stand-in for the analytics tracker. The analytics service is not rebuilt: the one instance tracks
 * nothing.
 */
public class AnalyticsTracker
{
    static class SingletonHolder
    {
        static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    }
}
