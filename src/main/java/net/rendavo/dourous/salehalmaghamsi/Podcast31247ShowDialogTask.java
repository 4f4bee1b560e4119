/*
 * Runnable that closes dialog 3, clears and refreshes the podcast's track fields, sets the
 * category and URL from the item with blank title, artist, album and length, flags the change and
 * opens dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31247ShowDialogTask implements Runnable
{   Podcast31247ShowDialogTask (final Podcast31247 podcast, final AudioItem item)
    {   this.podcast = podcast;
        this.item = item;
    }
    final Podcast31247 podcast;
    final AudioItem item;

    @Override
    public final void run()
    {   podcast.removeDialog (3);
        podcast.resetTrackInfo();
        podcast.refreshViews();
        podcast.trackCategory = item.title;
        podcast.trackTitle = "";
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackLength = "";
        podcast.trackUrl = item.uri;
        podcast.updateTrackInfo();
        podcast.trackInfoChanged = true;
        podcast.showDialog (2);
    }
}
