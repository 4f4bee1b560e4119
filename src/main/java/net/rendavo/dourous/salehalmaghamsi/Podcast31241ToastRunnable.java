/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message on the podcast
 * context.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31241ToastRunnable
        implements Runnable {

    final Podcast31241 podcast;

    Podcast31241ToastRunnable(Podcast31241 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
