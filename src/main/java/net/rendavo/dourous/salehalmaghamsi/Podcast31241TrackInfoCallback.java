/*
 * Listener that fills the podcast's info fields once track info arrives, then opens dialog 2. The
 * title and description always come from the audio item, and artist, album and genre come from
 * trackInfo when one is given. Unlike the info runnable, access$5000 runs here after access$4500
 * and after infoShown is set.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31241TrackInfoCallback implements TrackInfoListener {

    final Podcast31241 podcast;
    final AudioItem item;

    Podcast31241TrackInfoCallback(Podcast31241 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast31241.access$4800(podcast);

        podcast.infoTitle = this.item.title;
        // A null trackInfo blanks the three fields instead of leaving the values from a previous
        // item.
        if (trackInfo != null) {
            podcast.infoArtist = trackInfo.artist;
            podcast.infoAlbum = trackInfo.album;
            podcast.infoGenre = trackInfo.genre;
        } else {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoGenre = "";
        }
        podcast.infoComment = "";
        podcast.infoDescription = this.item.description;

        Podcast31241.access$4500(podcast);
        podcast.infoShown = true;
        // Runs after infoShown is set, which is the opposite order from the info runnable.
        Podcast31241.access$5000(podcast);
        podcast.showDialog(2);
    }
}
