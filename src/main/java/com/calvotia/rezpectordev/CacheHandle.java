/*
 * Declares the operations on the download cache, keyed by track uri, for setting and reading each
 * entry's status, progress, file path and downloaded flag. A single listener hears the status
 * changes.
 */
package com.calvotia.rezpectordev;

/** The download cache as its users see it: a map of track uri to CacheItem. */
public interface CacheHandle
{
    /** Sets the one listener told of status changes, or none with null. */
    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setStatusAndProgress(String uri, int progress, CacheItem.CacheStatus status);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    /** The path under the cache folder where the uri's file is stored. */
    String generateFilePath(String uri);

    /**
     * Returns the path already recorded for the uri, while generateFilePath only derives one.
     */
    String getFilePath(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    boolean contains(String url);

    CacheItem getCacheItem(String url);

    String getCacheDirPath();

    boolean isDownloaded(String uri);

    String getFileName(String uri);
}
