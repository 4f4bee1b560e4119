/*
 * Removes dialog 3 on the owning Podcast31249 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31249$18 implements Runnable {
    final Podcast31249 owner;

    Podcast31249$18(Podcast31249 podcast) {
        owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).
                show();
    }
}
