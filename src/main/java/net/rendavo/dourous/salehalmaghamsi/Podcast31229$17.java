/*
 * Runs when a track-info lookup yields nothing for an item. It removes dialog 3 and stops the
 * lookup, fills the activity's track fields with blanks plus the item's uri and description, and
 * shows dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31229$17
  implements Runnable
{
  final Podcast31229 activity;
  final AudioItem item;

  Podcast31229$17(Podcast31229 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Podcast31229.stopTrackInfoLookup(this.activity);
    // The dialog is refreshed here before the fields are set, whereas the info listener refreshes
    // it after applyTrackFields.
    Podcast31229.updateTrackDialog(this.activity);
    this.activity.trackUrl = this.item.uri;
    this.activity.trackTitle = "";
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    Podcast31229.applyTrackFields(this.activity);
    this.activity.editingTrack = true;
    this.activity.showDialog(2);
  }
}
