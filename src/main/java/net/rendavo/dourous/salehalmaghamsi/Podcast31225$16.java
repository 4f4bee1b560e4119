/*
 * Fills the owning screen's track info fields when track info arrives for the captured audio item,
 * then swaps dialog 3 for dialog 2. Title and location come from the item, and artist, album and
 * genre come from the info. Those three are blank when the info is null, and the comment is always
 * cleared.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31225$16
    implements TrackInfoListener
{

    final Podcast31225 this$0;
    final AudioItem val$audioItem;

    Podcast31225$16(Podcast31225 podcast, AudioItem audioItem)
    {
        this$0 = podcast;
        val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.infoTitle = val$audioItem.title;
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = val$audioItem.location;
        this$0.updateTrackInfo();
        this$0.infoAvailable = true;
        this$0.resetTrackInfoScroll();
        this$0.showDialog(2);
    }
}
