/*
 * Shows the track-info dialog for one AudioItem with only its title and location filled and
 * artist, album, year and comment blank, after removing dialog 3 and clearing the pending request.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31242$17 implements Runnable {
    final Podcast31242 this$0;
    final AudioItem val$audioItem;

    Podcast31242$17(Podcast31242 podcast31242, AudioItem audioitem)
    {
        this$0 = podcast31242;
        val$audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        // Unlike the track-info listener, the scroll is reset before the fields are filled rather
        // than after.
        this$0.resetTrackInfoScroll();
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoLocation = val$audioItem.location;
        this$0.updateTrackInfo();
        this$0.trackInfoRequested = true;
        this$0.showDialog(2);
    }
}
