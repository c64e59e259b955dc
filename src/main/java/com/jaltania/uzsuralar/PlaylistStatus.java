package com.jaltania.uzsuralar;

/** The states of the playlist manager's requests, as it records them. */
public enum PlaylistStatus {
    /**
     * UNKNOWN comes first, so it holds ordinal zero; each row after it groups one kind of request.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
