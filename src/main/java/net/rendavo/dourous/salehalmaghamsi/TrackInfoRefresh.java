package net.rendavo.dourous.salehalmaghamsi;

final class TrackInfoRefresh implements Runnable {
    final Podcast31230 outer;
    final AudioItem item;

    TrackInfoRefresh(Podcast31230 podcast, AudioItem audioItem) {
        super();
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Podcast31230.access$4800(outer);
        Podcast31230.access$5000(outer);
        outer.infoTitle = this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        Podcast31230.access$4500(outer);
        outer.infoAvailable = true;
        outer.showDialog(2);
    }
}
