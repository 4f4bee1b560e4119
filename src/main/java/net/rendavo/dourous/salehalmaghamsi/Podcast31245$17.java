/*
 * Shows dialog 2 for an item with only its title and location filled in, leaving artist, album,
 * year and comment empty, after removing dialog 3 and resetting the track state.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31245$17
implements Runnable {
    final /* synthetic */ Podcast31245 this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast31245$17(Podcast31245 podcast31245, AudioItem audioItem) {
        this.this$0 = podcast31245;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Podcast31245.resetTrackState(this.this$0);
        // prepareTrackDialog runs before the fields are set and before trackInfoReady is set.
        Podcast31245.prepareTrackDialog(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackLocation = this.val$item.location;
        Podcast31245.fillTrackFields(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
