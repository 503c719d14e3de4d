/*
 * Groups the lookup listeners as nested interfaces, so callers implement
 * Callbacks.DownloadListener.
 */
package com.calvotia.rezpectordev;

/** The listeners of the track-info lookups. */
public class Callbacks
{
    /**
     * Hears a live stream's status lookup. onError comes first, on the lookup's thread, with the
     * stream's uri and a negative code; onResult follows on the main thread, with the status or
     * StreamInfo.empty().
     */
    public interface DownloadListener
    {
        void onResult(StreamInfo result);

        void onError(String uri, int code);
    }
}
