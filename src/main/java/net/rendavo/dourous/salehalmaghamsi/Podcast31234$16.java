/*
 * Receives track info for an AudioItem. It closes dialog 3, clears the pending request, and fills
 * the outer object's info fields from the item's location and URI and from the info, then shows
 * dialog 2. A null info leaves title, artist and album empty, and the comment is emptied in every
 * case.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31234$16 implements TrackInfoListener {
  final Podcast31234 outer;
  final AudioItem val$metadata;

  Podcast31234$16(Podcast31234 podcast, AudioItem item)
  {
    this.outer = podcast;
    this.val$metadata = item;
  }
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.outer.removeDialog(3);
    this.outer.clearPendingTrackInfo();
    this.outer.infoFileName = this.val$metadata.location;
    if (info != null) {
      this.outer.infoTitle = info.title;
      this.outer.infoArtist = info.artist;
      this.outer.infoAlbum = info.album;
    } 
    else
	 {
      this.outer.infoTitle = "";
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
    }
    this.outer.infoComment = "";
    this.outer.infoUrl = this.val$metadata.uri;
    this.outer.updateTrackInfo();
    // Set after the fields are filled and before the dialog is shown.
    this.outer.showingTrackInfo = true;
    this.outer.resetTrackInfoScroll();
    this.outer.showDialog(2);
  }
}
