/*
 * Callback for one fetch, tied to an activity and an audio item: onStatus keeps the message only
 * for codes -3 and -1, and onLoaded hands the metadata and item to
 * Podcast31229.onTrackMetadataLoaded.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31229$15
  implements Fetcher.LoadCallback
{
  final Podcast31229 activity;
  final AudioItem item;

  Podcast31229$15(Podcast31229 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStatus(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.activity.fetchErrorMessage = message;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    Podcast31229.onTrackMetadataLoaded(this.activity, this.item, metadata);
  }
}
