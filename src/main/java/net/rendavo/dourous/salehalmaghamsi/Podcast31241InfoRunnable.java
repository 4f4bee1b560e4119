/*
 * Builds the info-dialog content from the audio item alone: it removes dialog 3, runs two
 * Podcast31241 helpers, copies the title and description, blanks the artist, album, genre and
 * comment, then runs one more helper, marks the info as shown and opens dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31241InfoRunnable implements Runnable {

    final Podcast31241 podcast;
    final AudioItem item;

    Podcast31241InfoRunnable(Podcast31241 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast31241.access$4800(podcast);
        Podcast31241.access$5000(podcast);

        // Unlike the track-info callback, no track data is used here, so only these two fields
        // carry values.
        podcast.infoTitle = this.item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoGenre = "";
        podcast.infoComment = "";
        podcast.infoDescription = this.item.description;

        Podcast31241.access$4500(podcast);
        podcast.infoShown = true;
        podcast.showDialog(2);
    }
}
