/*
 * Fetcher callback for one item: response codes -3 and -1 store the url in podcast.failedUrl,
 * other codes are ignored, and a finished load shows that item's track info dialog.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31244$15 implements Fetcher.LoadCallback
{
   final /* synthetic */ Podcast31244    podcast;
   final /* synthetic */ AudioItem item;

   Podcast31244$15(Podcast31244 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;

   }

   @Override
   public final void onStatus(String url, int responseCode)
   {
      switch (responseCode)
      {
         case -3:
         case -1:
            this.podcast.failedUrl = url;
            break;
      }
   }

   @Override
   public final void onLoaded(TrackMetadata trackMetadata)
   {
      this.podcast.showTrackInfoDialog(item, trackMetadata);
   }

}
