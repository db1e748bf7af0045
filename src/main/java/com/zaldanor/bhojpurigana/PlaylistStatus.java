/*
 * The constants are listed phase by phase: UNKNOWN first, then loading with its outcomes, then
 * expanding, then saving.
 */
package com.zaldanor.bhojpurigana;

/**
 * The steps a PlaylistManager goes through. The managers store the constant's name in shared
 * preferences and read it back with valueOf, so a constant keeps its name once stored.
 */
enum PlaylistStatus {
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
