/*
 * Plain public-field holder of a track's tags, each null until set.
 */
package net.rendavo.dourous.salehalmaghamsi;

/** The tags of an audio file. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
