/*
 * Runnable that shows dialog 2 with only the item's file name and URI, clearing title, artist,
 * album and comment. It first closes dialog 3 and clears the pending request. Unlike the
 * TrackInfoListener path, it resets the scroll before filling the fields.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31234$17 implements Runnable {
  final Podcast31234 outer;
  final AudioItem val$metadata;

  Podcast31234$17(Podcast31234 podcast, AudioItem item)
  {
    this.outer = podcast;
    this.val$metadata = item;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.clearPendingTrackInfo();
    this.outer.resetTrackInfoScroll();
    this.outer.infoFileName = this.val$metadata.location;
    this.outer.infoTitle = "";
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoComment = "";
    this.outer.infoUrl = this.val$metadata.uri;
    this.outer.updateTrackInfo();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
