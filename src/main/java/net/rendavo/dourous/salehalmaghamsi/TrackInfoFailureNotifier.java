/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying that track info
 * could not be retrieved.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class TrackInfoFailureNotifier implements Runnable {
    final Podcast31239 owner;
    TrackInfoFailureNotifier (Podcast31239 paramPodcast31239) {
        owner = paramPodcast31239;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
