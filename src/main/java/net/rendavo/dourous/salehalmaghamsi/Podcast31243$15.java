/*
 * Callback passed to a Fetcher load for one AudioItem. It keeps the message from status codes -3
 * and -1 on Podcast31243, and hands loaded metadata to showTrackInfoDialog.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31243$15
  implements Fetcher.LoadCallback
{
  final Podcast31243 this$0;
  final AudioItem val$item;

  Podcast31243$15(Podcast31243 paramPodcast31243, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast31243;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Messages for other status codes are dropped, so lastErrorMessage keeps the most recent
    // message from code -3 or -1.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastErrorMessage = paramString;
  }

  @Override
  public final void onLoaded(TrackMetadata paramTrackMetadata)
  {
    this.this$0.showTrackInfoDialog(this.val$item, paramTrackMetadata);
  }
}
