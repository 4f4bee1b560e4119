/*
 * Runnable that removes dialog 3 from Podcast31251 and shows a long toast from the
 * unable_to_get_track_info string.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Podcast31251 podcast;
	
	TrackInfoErrorTask(Podcast31251 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
