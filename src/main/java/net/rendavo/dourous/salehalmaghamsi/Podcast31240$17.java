/*
 * Fallback that shows dialog 2 for an audio item with only its title and description, blanking
 * artist, album, year and shoutcast. Unlike Podcast31240$16, it calls savePreferences before
 * setting these fields and showingTrackInfo.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31240$17 implements Runnable {
    final AudioItem audioItem;
    final Podcast31240 owner;

    Podcast31240$17(Podcast31240 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.applyLandscapePrefs();
        this.owner.savePreferences();
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.forceFullTitleDisplay();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
