package com.calvotia.rezpectordev;

/**
 * The playback service. Only the state that Playlist carries is here yet; the service itself is
 * written by its own issue.
 */
public class AudioService
{
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }
}
