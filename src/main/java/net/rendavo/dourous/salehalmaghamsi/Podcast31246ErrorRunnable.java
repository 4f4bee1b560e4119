/*
 * Runnable that removes dialog 3 on the outer object and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31246ErrorRunnable implements Runnable {
	final Podcast31246 outer;

	Podcast31246ErrorRunnable(Podcast31246 podcast) {
		this.outer = podcast;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
