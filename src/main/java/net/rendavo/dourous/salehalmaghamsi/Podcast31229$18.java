/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31229$18
  implements Runnable
{
  final Podcast31229 activity;

  Podcast31229$18(Podcast31229 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
