/*
 * Shows track info for one AudioItem with only its title and location and every other field blank,
 * by the same steps as Podcast31233$16 with no result, except that the scroll is reset before the
 * fields are set rather than after.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31233$17 implements Runnable {
    final AudioItem val$item;
    final Podcast31233 podcast;

    Podcast31233$17(Podcast31233 podcast2, AudioItem audioItem) {
        this.podcast = podcast2;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.clearPendingTrackInfo();
        this.podcast.resetTrackInfoScroll();
        this.podcast.trackInfoTitle = this.val$item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoGenre = "";
        this.podcast.trackInfoComment = "";
        this.podcast.trackInfoPath = this.val$item.location;
        this.podcast.updateTrackInfo();
        this.podcast.trackInfoShown = true;
        this.podcast.showDialog(2);
    }
}
