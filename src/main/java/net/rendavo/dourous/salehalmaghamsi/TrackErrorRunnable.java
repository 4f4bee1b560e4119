/*
 * Removes dialog 3 from the Podcast31250 activity and shows a long toast saying the track
 * information could not be retrieved.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
    final Podcast31250 activity;
    TrackErrorRunnable(Podcast31250 activity) { this.activity = activity; }

    @Override
    public final void run() {
    	activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
