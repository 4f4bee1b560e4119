/*
 * Receives fetched TrackInfo for one AudioItem and writes it into the owner's info fields before
 * showing dialog 2. Title and URL always come from the item; artist, album and genre come from the
 * track, or are empty when it is null. Unlike the fallback, prepareDialog runs after
 * trackInfoReady is set.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31238TrackInfoListener implements TrackInfoListener {

    final Podcast31238 owner;
    final AudioItem item;

    Podcast31238TrackInfoListener(Podcast31238 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        owner.removeDialog(3);
        Podcast31238.resetTrackInfo(owner);
        owner.infoTitle = item.title;
        if (track != null) {
            owner.infoArtist = track.artist;
            owner.infoAlbum = track.album;
            owner.infoGenre = track.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.uri;
        Podcast31238.refreshDetails(owner);
        owner.trackInfoReady = true;
        Podcast31238.prepareDialog(owner);
        owner.showDialog(2);
    }

}

/* vim: set ts=4 sw=4 sts=4 et: */
