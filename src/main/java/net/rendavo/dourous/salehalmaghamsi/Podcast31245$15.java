/*
 * Sends fetch results for one AudioItem back to its Podcast31245: a status message is kept only
 * for codes -3 and -1, and loaded metadata is passed on along with the item.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31245$15
implements Fetcher.LoadCallback {
    final /* synthetic */ Podcast31245 this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast31245$15(Podcast31245 podcast31245, AudioItem audioItem) {
        this.this$0 = podcast31245;
        this.val$item = audioItem;
    }

    @Override
    public final void onStatus(String message, int code) {
        if (code == -3 || code == -1) {
            this.this$0.fetchMessage = message;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        Podcast31245.onTrackMetadata(this.this$0, this.val$item, trackMetadata);
    }
}
