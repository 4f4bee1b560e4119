/*
 * Runnable that removes dialog 3 from the podcast and shows a long toast saying the track info
 * could not be got.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {

    final Podcast31248 podcast;

    TrackInfoFailedTask(Podcast31248 podcast) {
        this.podcast = podcast;
    }

    @Override public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
