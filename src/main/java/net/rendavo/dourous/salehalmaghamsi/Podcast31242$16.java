/*
 * Fills the owner's track-info fields for one AudioItem when info arrives, then removes dialog 3,
 * clears the pending request and shows dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31242$16 implements TrackInfoListener {
    final Podcast31242 this$0;
    final AudioItem val$audioItem;

    Podcast31242$16(Podcast31242 podcast31242, AudioItem audioitem)
    {
        this$0 = podcast31242;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.trackInfoTitle = val$audioItem.title;
        // Null info still opens the dialog, just with artist, album and year blank; title and
        // location come from the audio item in both cases.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoLocation = val$audioItem.location;
        // Runs only after every field is assigned, so it sees this item's values; the requested
        // flag and scroll reset follow before the dialog is shown.
        this$0.updateTrackInfo();
        this$0.trackInfoRequested = true;
        this$0.resetTrackInfoScroll();
        this$0.showDialog(2);
    }
}
