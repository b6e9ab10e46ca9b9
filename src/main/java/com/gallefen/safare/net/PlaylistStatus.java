package com.gallefen.safare.net;

/**
 * Where the playlist manager stands with the screen's playlist.
 */
public enum PlaylistStatus {
    /**
     * The state before any load has been tried.
     */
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
