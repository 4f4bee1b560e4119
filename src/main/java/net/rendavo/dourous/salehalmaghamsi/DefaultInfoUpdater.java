/*
 * Runnable that closes dialog 3, stops the owner's busy icon and status, and then opens dialog 2.
 * The track info it sets comes only from the item's title and description, and the artist, album,
 * year and shoutcast fields are blanked.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class DefaultInfoUpdater implements Runnable {
    final Podcast31239 owner;
    final AudioItem item;
    DefaultInfoUpdater (Podcast31239 paramPodcast31239, AudioItem paramAudioItem) {
        owner = paramPodcast31239;
        item = paramAudioItem;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopBusyIcon();
        owner.stopBusyStatus();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.initTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
