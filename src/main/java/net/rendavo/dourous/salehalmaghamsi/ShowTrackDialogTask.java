/*
 * Runnable that swaps dialog 3 for the track dialog (id 2) for one item. It fills the podcast's
 * track fields from the item's title and uri and leaves the rest empty.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class ShowTrackDialogTask implements Runnable {

    final Podcast31248 podcast;
    final AudioItem item;

    ShowTrackDialogTask(Podcast31248 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfoRequest();
        this.podcast.prepareTrackDialog();
        podcast.trackTitle = item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackGenre = "";
        this.podcast.trackComment = "";
        this.podcast.trackUrl = item.uri;
        // The fields are set before applyTrackDialogFields, so the dialog shows this item.
        this.podcast.applyTrackDialogFields();
        this.podcast.trackDialogRequested = true;
        this.podcast.showDialog(2);
    }
}
