/*
 * Callback for a metadata fetch tied to one AudioItem: statuses with code -3 or -1 keep their
 * message as the owner's last error message, and loaded metadata goes to showTrackInfoDialog
 * together with that item.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31242$15 implements Fetcher.LoadCallback {
    final Podcast31242 this$0;
    final AudioItem val$audioItem;

    Podcast31242$15(Podcast31242 podcast31242, AudioItem audioitem)
    {
        this$0 = podcast31242;
        val$audioItem = audioitem;
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Any other status code is ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastErrorMessage = s;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata fetchResult)
    {
        this$0.showTrackInfoDialog(val$audioItem, fetchResult);
    }
}
