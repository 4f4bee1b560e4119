/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31235$18 implements Runnable {
	final Podcast31235 outer;

	Podcast31235$18(Podcast31235 podcast31235) {
		outer = podcast31235;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
