/*
 * Fills the owner's track-info fields for one audio item from the fetched track info and then
 * shows dialog 2. Dialog 3 is removed first, and savePreferences runs only after all fields and
 * the showingTrackInfo flag are set.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31240$16 implements TrackInfoListener {
    final AudioItem audioItem;
    final Podcast31240 owner;

    Podcast31240$16(Podcast31240 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.applyLandscapePrefs();
        this.owner.trackInfoTitle = this.audioItem.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null, so
        // only the item's title and description show.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.forceFullTitleDisplay();
        this.owner.showingTrackInfo = true;
        this.owner.savePreferences();
        this.owner.showDialog(2);
    }
}
