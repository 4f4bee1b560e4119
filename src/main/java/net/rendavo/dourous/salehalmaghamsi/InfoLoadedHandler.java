/*
 * Listener that runs when track info arrives. It closes dialog 3, stops the busy icon, fills the
 * owner's track-info fields from the loaded TrackInfo and the item, and then shows dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class InfoLoadedHandler implements TrackInfoListener {
    final Podcast31239 owner;
    final AudioItem item;
    InfoLoadedHandler (Podcast31239 paramPodcast31239, AudioItem paramAudioItem) {
        owner = paramPodcast31239;
        item = paramAudioItem;
    }
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopBusyIcon();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo means there is no metadata, so artist, album and year become empty
        // strings rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.initTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.stopBusyStatus();
        owner.showDialog(2);
    }
}
