/*
 * Removes dialog 3, resets the track state, fills the track fields from the item and the received
 * TrackInfo, then prepares and shows dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31245$16
implements TrackInfoListener {
    final /* synthetic */ Podcast31245 this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast31245$16(Podcast31245 podcast31245, AudioItem audioItem) {
        this.this$0 = podcast31245;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Podcast31245.resetTrackState(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // A null TrackInfo is accepted: artist, album and year become empty strings, while title
        // and location still come from the item.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackLocation = this.val$item.location;
        Podcast31245.fillTrackFields(this.this$0);
        // Here trackInfoReady is set before prepareTrackDialog runs, which is the reverse of the
        // order in Podcast31245$17.
        this.this$0.trackInfoReady = true;
        Podcast31245.prepareTrackDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
