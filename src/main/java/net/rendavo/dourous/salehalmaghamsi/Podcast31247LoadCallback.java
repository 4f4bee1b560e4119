package net.rendavo.dourous.salehalmaghamsi;

/*
 * A Fetcher.LoadCallback that loads the track metadata for the given
 * Audio Item :-
 *
 */
final class Podcast31247LoadCallback implements Fetcher.LoadCallback
{
    /**
     * This keeps the activity and the item so onLoaded can hand the metadata back to the podcast
     * with the item it belongs to.
     */
    Podcast31247LoadCallback
    (   final Podcast31247  podcast,
        final AudioItem     item
    )
    {   this.podcast = podcast;
        this.item = item;
    }
    final Podcast31247 podcast;
    final AudioItem item;

    // Remembers the URL for response codes -3 and -1
    @Override
    public final void onStatus (final String url, final int response_code)
    {   if (    response_code == -3
            ||  response_code == -1
        )
            podcast.responseUrl = url;
    }

    @Override
    public final void onLoaded (final TrackMetadata md)
    {   podcast.onTrackMetadataLoaded(item, md);
    }
}
