/*
 * Handles a finished track-info lookup for one audio item. It removes dialog 3, stops the lookup,
 * and copies into the activity the item's uri and description plus the title, artist and album
 * from the result. It then applies those fields, marks the track as being edited, refreshes the
 * track dialog and shows dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31229$16
  implements TrackInfoListener
{
  final Podcast31229 activity;
  final AudioItem item;

  Podcast31229$16(Podcast31229 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Podcast31229.stopTrackInfoLookup(this.activity);
    this.activity.trackUrl = this.item.uri;
    if (info != null)
    {
      this.activity.trackTitle = info.title;
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
    }
    else
    {
      // A null result blanks these fields so values from an earlier track are not kept.
      this.activity.trackTitle = "";
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
    }
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    Podcast31229.applyTrackFields(this.activity);
    this.activity.editingTrack = true;
    Podcast31229.updateTrackDialog(this.activity);
    this.activity.showDialog(2);
  }
}
