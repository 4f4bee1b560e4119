/*
 * Callback that closes dialog 3 and resets the podcast's track fields. It then sets the category
 * and URL from the item, copies the title, artist and album from the TrackInfo or blanks them when
 * it is null, and flags the change. Only after that does it refresh the views and open dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31247TrackInfoListener implements TrackInfoListener
{   Podcast31247TrackInfoListener (final Podcast31247 podcast, final AudioItem item)
    {   this.podcast = podcast;
        this.item = item;
    }
    final Podcast31247 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfo (final TrackInfo ti)
    {   podcast.removeDialog (3);
        podcast.resetTrackInfo();
        podcast.trackCategory = item.title;
        if (ti != null)
        {   podcast.trackTitle = ti.title;
            podcast.trackArtist = ti.artist;
            podcast.trackAlbum = ti.album;
        }
        else
        {   podcast.trackTitle = "";
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
        }
        podcast.trackLength = "";
        podcast.trackUrl = item.uri;
        podcast.updateTrackInfo();
        podcast.trackInfoChanged = true;
        podcast.refreshViews();
        podcast.showDialog(2);
    }
}
