/*
 * Names each state a manager can report: loading, expanding and saving each carry an in-progress
 * state and their outcomes, alongside freshness and not-found.
 */
package com.calvotia.rezpectordev;

/**
 * What a playlist manager is doing or last did. The managers store it by name in their
 * preferences, so the names must stay as they are.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
