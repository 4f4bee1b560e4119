package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

/**
 * Handles a failed track info lookup by closing dialog 3 on the owning Podcast31226 and showing a
 * long toast.
 */
final class Podcast31226$18 implements Runnable {
final Podcast31226 outer;

Podcast31226$18(final Podcast31226 podcast) {
        super();
        this.outer = podcast;
        
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
