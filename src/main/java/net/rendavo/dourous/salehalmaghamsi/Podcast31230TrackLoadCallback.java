package net.rendavo.dourous.salehalmaghamsi;

final class TrackLoadCallback implements LoadCallback {
    private final AudioItem item;
    private final Podcast31230 outer;

    TrackLoadCallback(Podcast31230 podcast, AudioItem audioItem) {
        super();
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onError(String message, int code) {
        if (code != -3) {
            if (code != -1) {
                return;
            }
            this.outer.trackErrorMessage = message;
            return;
        }
        this.outer.trackErrorMessage = message;
    }

    @Override
    public final void onSuccess(TrackMetadata trackMetadata) {
        Podcast31230.access$2700(this.outer, this.item, trackMetadata);
    }
}
