/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31232$18 implements Runnable
{
	final Podcast31232 podcast;

	Podcast31232$18(final Podcast31232 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run(){
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
