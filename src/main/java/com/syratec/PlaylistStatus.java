/*
 * Groups the stages of loading, expanding and saving, each with its outcomes, plus UNKNOWN when
 * nothing is recorded.
 */
package com.syratec;

/** What a playlist manager last did with its playlist; kept by name in the manager's preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
