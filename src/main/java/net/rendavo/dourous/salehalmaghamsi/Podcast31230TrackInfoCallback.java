package net.rendavo.dourous.salehalmaghamsi;

final class TrackInfoCallback implements TrackInfoListener {
    private final Podcast31230 outer;
    private final AudioItem item;

    TrackInfoCallback(Podcast31230 podcast, AudioItem audioItem) {
        super();
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onSuccess(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Podcast31230.access$4800(outer);
        outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        Podcast31230.access$4500(outer);
        outer.infoAvailable = true;
        Podcast31230.access$5000(outer);
        outer.showDialog(2);
    }


}
