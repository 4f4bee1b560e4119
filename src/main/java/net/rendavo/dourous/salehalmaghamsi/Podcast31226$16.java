/*
 * Applies the result of a track info lookup to the owning Podcast31226. It closes dialog 3, clears
 * the pending lookup, copies the title and path from the item and the artist, album and genre from
 * the result, then shows dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31226$16 implements TrackInfoListener {
final Podcast31226 outer;
final  AudioItem item;

Podcast31226$16(final Podcast31226 podcast, final AudioItem item) {
        super();
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearPendingTrackInfo();
        this.outer.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        }
        else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackPath = this.item.location;
        this.outer.updateTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.resetTrackInfoScroll();
        this.outer.showDialog(2);
    }
}
