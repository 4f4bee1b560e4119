/*
 * Names the states of loading, expanding and saving a playlist, each with outcomes such as done,
 * error or cancelled.
 */
package net.rendavo.dourous.salehalmaghamsi;

/** The state of a PlaylistManager's last request, kept in its shared preferences by name. */
public enum PlaylistStatus {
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
