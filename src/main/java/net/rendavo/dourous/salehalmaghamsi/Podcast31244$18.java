/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast of duration 1, which
 * equals Toast.LENGTH_LONG.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31244$18 implements Runnable
{
   final /* synthetic */ Podcast31244 podcast;

   Podcast31244$18(Podcast31244 podcast)
   {
      this.podcast = podcast;

   }

   @Override
   public final void run()
   {
      this.podcast.removeDialog(3);
      Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
   }
}
