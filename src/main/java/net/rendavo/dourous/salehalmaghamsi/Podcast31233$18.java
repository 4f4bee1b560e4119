/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using
 * Podcast31233 as the Context.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31233$18 implements Runnable {
    final Podcast31233 podcast;

    Podcast31233$18(Podcast31233 podcast2) {
        this.podcast = podcast2;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
