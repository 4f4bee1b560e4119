/*
 * Renaming a constant would stop stored preference values from matching it.
 */
package net.rendavo.dourous.salehalmaghamsi;

/**
 * How a track is played: streamed from its URL, or downloaded to the cache first and then played.
 * The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
