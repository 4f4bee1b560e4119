/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and location. It leaves
 * artist, album, year and comment empty, as the listener does when no TrackInfo arrives.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31243$17
  implements Runnable
{
  final Podcast31243 this$0;
  final AudioItem val$item;

  Podcast31243$17(Podcast31243 paramPodcast31243, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast31243;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.clearPendingTrackInfo();
    this.this$0.resetTrackInfoScroll();
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoComment = "";
    this.this$0.infoFile = this.val$item.location;
    this.this$0.updateTrackInfo();
    this.this$0.trackInfoShown = true;
    this.this$0.showDialog(2);
  }
}
