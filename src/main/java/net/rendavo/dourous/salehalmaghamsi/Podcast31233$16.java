/*
 * Fills the Podcast31233 track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2; a null result leaves artist, album and genre empty.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31233$16 implements TrackInfoListener {
    final AudioItem val$item;
    final Podcast31233 podcast;

    Podcast31233$16(Podcast31233 podcast2, AudioItem audioItem) {
        this.podcast = podcast2;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.clearPendingTrackInfo();
        this.podcast.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoGenre = trackInfo.genre;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoGenre = "";
        }
        this.podcast.trackInfoComment = "";
        this.podcast.trackInfoPath = this.val$item.location;
        // The fields are set first so updateTrackInfo works from the new values; the comment is
        // always empty here.
        this.podcast.updateTrackInfo();
        this.podcast.trackInfoShown = true;
        this.podcast.resetTrackInfoScroll();
        this.podcast.showDialog(2);
    }
}
