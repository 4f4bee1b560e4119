/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be obtained;
 * duration 1 is Toast.LENGTH_LONG.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31234$18 implements Runnable {
  final Podcast31234 outer;

  Podcast31234$18(Podcast31234 podcast)
  {
    this.outer = podcast;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
