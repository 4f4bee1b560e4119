/*
 * Fills the owning Podcast31249's track info fields from the item and the TrackInfo result, then
 * removes dialog 3 and shows dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31249$16 implements TrackInfoListener {
    final Podcast31249 owner;
    final AudioItem item;

    Podcast31249$16(Podcast31249 podcast, AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        Podcast31249 podcast = owner;
        podcast.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.infoTitle = item.title;
        // With a null result artist, album and year are left empty, so the dialog still opens with
        // the item's title and URL.
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.uri;
        owner.updateTrackInfo();
        owner.infoAvailable = true;
        owner.resetTrackInfoScroll();
        owner.showDialog(2);
    }
}
