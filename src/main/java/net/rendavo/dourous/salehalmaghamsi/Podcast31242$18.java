/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31242$18 implements Runnable {
    final Podcast31242 this$0;

    Podcast31242$18(Podcast31242 podcast31242)
    {
        this$0 = podcast31242;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
