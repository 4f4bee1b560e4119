/*
 * Shown when track info cannot be fetched: it closes the owner's dialog 3 and shows a long toast
 * saying the track info is unavailable.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31238ErrorRunnable implements Runnable {

    final Podcast31238 owner;

    Podcast31238ErrorRunnable(Podcast31238 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

/* vim: set ts=4 sw=4 sts=4 et: */
