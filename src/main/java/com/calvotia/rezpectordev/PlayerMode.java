/*
 * STREAM is the only mode there is.
 */
package com.calvotia.rezpectordev;

/** How the player gets its tracks. */
public enum PlayerMode
{
    STREAM
}
