/*
 * Runnable that closes dialog 3 on a Podcast31230 and shows a long toast saying the track info
 * could not be fetched.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    private final Podcast31230 outer;

    TrackInfoFailure(Podcast31230 podcast) {
        super();
        this.outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
