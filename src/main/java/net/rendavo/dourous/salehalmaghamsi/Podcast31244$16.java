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

   /**
    * Replaces dialog 3 with dialog 2. Every track field is assigned first, blanks included, so
    * nothing from an earlier track is kept.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      this.podcast.removeDialog(3);
      Podcast31244.access$4800(this.podcast);
      this.podcast.trackTitle = this.item.title;
      if (trackInfo != null)
      {
         this.podcast.trackArtist = trackInfo.artist;
         this.podcast.trackAlbum = trackInfo.album;
         this.podcast.trackYear = trackInfo.year;
      }
      else
      {
         // A null trackInfo leaves artist, album and year empty rather than null.
         this.podcast.trackArtist = "";
         this.podcast.trackAlbum = "";
         this.podcast.trackYear = "";
      }
      this.podcast.trackComment = "";
      this.podcast.trackDescription = this.item.description;
      Podcast31244.access$4500(this.podcast);
      this.podcast.showTrackInfo = true;
      Podcast31244.access$5000(this.podcast);
      this.podcast.showDialog(2);
   }
}
