/*
 * Constants are stored by name, so renaming one breaks saved values. Load, expand and save each
 * have running, result and error states.
 */
package com.garlenix.yassenmichary;

/**
 * The state of a playlist manager's last job, kept by name in shared preferences and sent in broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
