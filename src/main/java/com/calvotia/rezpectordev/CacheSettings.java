/*
 * Keeps the two switches as static fields with getters and no setters, so every caller reads the
 * same fixed values.
 */
package com.calvotia.rezpectordev;

/**
 * The download cache's settings. No screen of the app changes them, so they keep their defaults:
 * caching is on, and downloads left queued are started again.
 */
public class CacheSettings
{
    private static boolean cacheEnabled = true;
    private static boolean autoDownload = true;

    /** True when tracks may be downloaded into the cache and their cached files kept. */
    public static boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    /** True when queued downloads are started again when a screen syncs its list with the cache. */
    public static boolean isAutoDownload()
    {
        return autoDownload;
    }
}
