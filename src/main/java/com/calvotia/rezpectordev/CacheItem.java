/*
 * Holds one cache entry's mutable fields; new and empty() items start at NONE, with no progress
 * and an empty path.
 */
package com.calvotia.rezpectordev;

/** One track in the download cache: its status, its cached file and its playback progress. */
public class CacheItem
{
    public enum CacheStatus
    {
        /**
         * Mixes download states, QUEUED to ERROR, with playback states, READY to PAUSED, in one
         * field.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** True when the track's file has been downloaded into the cache. */
    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    /** The playback position kept for the track. */
    public int progress;
    /** Where the track's file is (or will be) stored; empty until a download is asked for. */
    String filePath = "";

    /** An item for a uri that the cache does not hold. */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
