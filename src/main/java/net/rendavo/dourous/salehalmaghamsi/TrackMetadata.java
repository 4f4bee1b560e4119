/*
 * Mutable value object for stream or file metadata, with one shared sentinel instance that stands
 * for missing data.
 */
package net.rendavo.dourous.salehalmaghamsi;

/**
 * What a live stream's server reports of it (its status page: current listeners, status, peak,
 * maximum, unique listeners, bitrate and song title), or the title and bitrate a file's tags give.
 */
public class TrackMetadata {
    /**
     * Built once at class load, with every count zero and an empty title.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** 0 when the stream is offline. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-private, and starts as an empty string rather than null.
     */
    String songTitle = "";

    /** The one instance that stands for "no metadata"; it is compared by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The current song's title; empty when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
