/*
 * Fallback for one item that removes dialog 3, clears the pending request and resets the scroll.
 * It then shows dialog 2 with the item's title and description and empty artist, album, year and
 * comment.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31244$17 implements Runnable
{
   final /* synthetic */ Podcast31244    podcast;
   final /* synthetic */ AudioItem item;

   Podcast31244$17(Podcast31244 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;

   }

   @Override
   public final void run()
   {
      this.podcast.removeDialog(3);
      this.podcast.clearPendingTrackInfo();
      this.podcast.resetTrackInfoScroll();
      this.podcast.trackTitle = this.item.title;
      this.podcast.trackArtist = "";
      this.podcast.trackAlbum = "";
      this.podcast.trackYear = "";
      this.podcast.trackComment = "";
      this.podcast.trackDescription = this.item.description;
      this.podcast.updateTrackInfo();
      this.podcast.showTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
