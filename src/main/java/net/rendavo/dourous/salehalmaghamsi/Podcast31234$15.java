/*
 * Fetcher callback for a single AudioItem: status codes -3 and -1 store the message in the outer
 * object's errorMessage, and any other code is ignored. A successful load opens the track info
 * dialog for the item with the fetched metadata.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31234$15 implements Fetcher.LoadCallback {
  final Podcast31234 outer;
  final AudioItem item;

  Podcast31234$15(Podcast31234 podcast, AudioItem item)
  {
    this.outer = podcast;
    this.item = item;
  }

  @Override
  public final void onStatus(String message, int code)
  {
    if (code == -3 || code == -1) {
      this.outer.errorMessage = message;
    }
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    this.outer.showTrackInfoDialog(this.item, metadata);
  }
}
