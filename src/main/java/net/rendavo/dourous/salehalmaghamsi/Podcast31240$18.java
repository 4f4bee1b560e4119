/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31240$18 implements Runnable {
    final Podcast31240 owner;

    Podcast31240$18(Podcast31240 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
