/*
 * Callback for a track metadata fetch: it keeps the message of status codes -3 and -1 as the
 * owning screen's fetch error, and on success opens the track info dialog for the captured audio
 * item.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31225$15 implements Fetcher.LoadCallback {
    final Podcast31225 this$0;
    final AudioItem val$audioItem;

    Podcast31225$15(Podcast31225 podcast, AudioItem audioItem)
    {
        this$0 = podcast;
        val$audioItem = audioItem;
    }

    @Override
    public final void onStatus(String message, int code)
    {
        if (code == -3 || code == -1)
        {
            this$0.fetchErrorMessage = message;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        this$0.showTrackInfoDialog(val$audioItem, trackmetadata);
    }
}
