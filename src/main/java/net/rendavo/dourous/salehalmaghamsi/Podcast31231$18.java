/*
 * Closes dialog 3 and tells the user, with a long toast, that the track info could not be
 * obtained.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31231$18 implements Runnable {
	final /* synthetic */ Podcast31231 outer;
	Podcast31231$18(Podcast31231 podcast) { outer = podcast; }
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
