/*
 * Shows the track info dialog for the captured item with only its title and location, blanking
 * artist, album, genre and comment. Like the track info callback, it removes dialog 3 before
 * showing dialog 2, but it resets the scroll before filling the fields.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31225$17
    implements Runnable
{

    final Podcast31225 this$0;
    final AudioItem val$audioItem;

    Podcast31225$17(Podcast31225 podcast, AudioItem audioItem)
    {
        this$0 = podcast;
        val$audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.resetTrackInfoScroll();
        this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = val$audioItem.location;
        this$0.updateTrackInfo();
        this$0.infoAvailable = true;
        this$0.showDialog(2);
    }
}
