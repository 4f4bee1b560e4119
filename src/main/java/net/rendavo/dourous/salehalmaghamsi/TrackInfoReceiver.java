/*
 * Listener that runs when track info for an item arrives. It removes dialog 3, clears the pending
 * request, fills the podcast's track fields and shows dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class TrackInfoReceiver implements TrackInfoListener {

    final Podcast31248 podcast;

    final AudioItem item;

    TrackInfoReceiver(Podcast31248 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfoRequest();
        podcast.trackTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and genre blank and only the
        // title and uri taken from the item.
        if (trackInfo != null) {
            this.podcast.trackArtist = trackInfo.artist;
            this.podcast.trackAlbum = trackInfo.album;
            this.podcast.trackGenre = trackInfo.genre;
        } else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackGenre = "";
        }
        this.podcast.trackComment = "";
        this.podcast.trackUrl = item.uri;
        this.podcast.applyTrackDialogFields();
        this.podcast.trackDialogRequested = true;
        // Unlike ShowTrackDialogTask, this calls prepareTrackDialog after the fields are applied
        // rather than before.
        this.podcast.prepareTrackDialog();
        this.podcast.showDialog(2);
    }

}
