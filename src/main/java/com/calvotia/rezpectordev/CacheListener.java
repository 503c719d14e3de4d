/*
 * Receives a uri together with its new status.
 */
package com.calvotia.rezpectordev;

/** Told of every status change of an item in the download cache. */
public interface CacheListener
{
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
