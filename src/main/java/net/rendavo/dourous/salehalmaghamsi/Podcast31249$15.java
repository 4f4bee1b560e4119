/*
 * Fetch callback for one AudioItem: stores the error message for status codes -3 and -1 on the
 * owning Podcast31249, and shows its track info dialog once metadata arrives.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31249$15 implements Fetcher.LoadCallback {
    final Podcast31249 owner;
    final AudioItem    item;

    Podcast31249$15(Podcast31249 podcast, AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onStatus(String errorMessage, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            owner.trackErrorMessage = errorMessage;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        owner.showTrackInfoDialog(item, trackMetadata);
    }
}
