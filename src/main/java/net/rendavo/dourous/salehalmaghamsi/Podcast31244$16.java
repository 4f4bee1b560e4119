/*
 * Fills the podcast's track-info fields for one item when track info arrives, then shows dialog 2
 * after removing dialog 3 and clearing the pending request.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31244$16 implements TrackInfoListener
{
   final /* synthetic */ Podcast31244    podcast;
   final /* synthetic */ AudioItem item;

   Podcast31244$16(Podcast31244 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;

   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      this.podcast.removeDialog(3);
      this.podcast.clearPendingTrackInfo();
      this.podcast.trackTitle = this.item.title;
      // Title and description come from the item either way. Artist, album and year come from
      // trackInfo, or become empty strings when it is null, and updateTrackInfo runs only after
      // every field is set.
      if (trackInfo != null)
      {
         this.podcast.trackArtist = trackInfo.artist;
         this.podcast.trackAlbum = trackInfo.album;
         this.podcast.trackYear = trackInfo.year;
      }
      else
      {
         this.podcast.trackArtist = "";
         this.podcast.trackAlbum = "";
         this.podcast.trackYear = "";
      }
      this.podcast.trackComment = "";
      this.podcast.trackDescription = this.item.description;
      this.podcast.updateTrackInfo();
      this.podcast.showTrackInfo = true;
      this.podcast.resetTrackInfoScroll();
      this.podcast.showDialog(2);
   }
}
