/*
 * Reports a failed track info lookup on the Podcast31224 activity with a long toast, leaving the
 * trackInfo fields unchanged.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31224TrackInfoErrorTask implements Runnable {
	final Podcast31224 podcast;

	Podcast31224TrackInfoErrorTask(Podcast31224 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 before the toast so it does not stay open after the failure.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
