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
        // everything else empty. access$5000 is called before the fields are set here.
        Podcast31249 podcast = owner;
        podcast.removeDialog(3);
        Podcast31249.access$4800(owner);
        Podcast31249.access$5000(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Podcast31249.access$4500(owner);
        owner.infoAvailable = true;
        owner.showDialog(2);
    }
}
