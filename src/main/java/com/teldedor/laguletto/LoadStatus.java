package com.teldedor.laguletto;

/**
 * The step a playlist manager is at, or how its last step ended. Managers save its name in shared
 * preferences, so the constants' names must stay as they are.
 */
enum LoadStatus {
    /**
     * Saved by name, so constants may be reordered but not renamed.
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
