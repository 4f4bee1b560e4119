/*
 * Track-info listener for one AudioItem that fills Podcast31243's info fields and switches from
 * dialog 3 to dialog 2. With a null TrackInfo the artist, album and year become empty strings; the
 * comment is always cleared.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31243$16
  implements TrackInfoListener
{
  final Podcast31243 this$0;
  final AudioItem val$item;

  Podcast31243$16(Podcast31243 paramPodcast31243, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast31243;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is dismissed and pending requests cleared first, so the info shown afterward comes
    // from this result alone.
    this.this$0.removeDialog(3);
    this.this$0.clearPendingTrackInfo();
    this.this$0.infoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoFile = this.val$item.location;
    this.this$0.updateTrackInfo();
    this.this$0.trackInfoShown = true;
    this.this$0.resetTrackInfoScroll();
    this.this$0.showDialog(2);
  }
}
