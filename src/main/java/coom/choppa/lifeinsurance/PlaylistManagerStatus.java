/*
 * Lists the running and outcome states of the manager's loading, expanding and saving, plus
 * UNKNOWN.
 */
package coom.choppa.lifeinsurance;

/**
 * What Audio595786_PlaylistManager is doing or last did.
 */
public enum PlaylistManagerStatus {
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
