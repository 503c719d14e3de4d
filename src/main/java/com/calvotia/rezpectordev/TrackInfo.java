/*
 * Copies the artist, album and year once, at construction, so the fields never change afterwards.
 */
package com.calvotia.rezpectordev;

import android.media.MediaMetadataRetriever;

/** A track's tags; each is null when the track has none. */
public class TrackInfo
{
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags from a retriever that has its data source. */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        // extractMetadata gives null for a key the track lacks, which is what leaves a field null.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
