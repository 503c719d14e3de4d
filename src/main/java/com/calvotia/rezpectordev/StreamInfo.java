/*
 * Holds one stream report's listener counts, status, bitrate and song in final fields, set once by
 * the package-private constructor. EMPTY carries zeros and an empty title, but a real report whose
 * fields are all zero is still not empty(). Callers must compare with ==, not by field values.
 */
package com.calvotia.rezpectordev;

/**
 * A live stream's status as its SHOUTcast server reports it. empty() is the one value for "no
 * status", told apart by identity.
 */
public class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the stream is on the air, 0 when it is not. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamInfo empty()
    {
        return EMPTY;
    }

    /** The song on the air, "" when none. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
