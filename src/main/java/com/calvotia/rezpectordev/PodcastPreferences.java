/*
 * Reports the player mode without reading the context, so every caller gets the same fixed answer.
 */
package com.calvotia.rezpectordev;

import android.content.Context;

/**
 * The player's settings. The app offers no setting of the player mode, so it is always streaming.
 */
public class PodcastPreferences
{
    public static PlayerMode getPlayerMode(Context context)
    {
        return PlayerMode.STREAM;
    }
}
