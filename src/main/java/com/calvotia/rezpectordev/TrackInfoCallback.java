/*
 * Has a single method, so a lambda can receive the lookup's result.
 */
package com.calvotia.rezpectordev;

/** Hears a tag lookup, on the main thread; info is null when the track could not be read. */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo info);
}
