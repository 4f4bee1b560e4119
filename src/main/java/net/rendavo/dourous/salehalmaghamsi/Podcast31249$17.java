package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31249$17 implements Runnable {
    final Podcast31249 owner;
    final AudioItem item;

    Podcast31249$17(Podcast31249 podcast, AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Fills the same fields as Podcast31249$16 but only from the item: title and URL, with
        // everything else empty. resetTrackInfoScroll is called before the fields are set here.
        Podcast31249 podcast = owner;
        podcast.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.resetTrackInfoScroll();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoUrl = item.uri;
        owner.updateTrackInfo();
        owner.infoAvailable = true;
        owner.showDialog(2);
    }
}
