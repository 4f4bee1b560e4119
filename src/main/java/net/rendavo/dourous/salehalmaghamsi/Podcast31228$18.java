/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31228$18 implements Runnable
{
	final Podcast31228 podcast;

	Podcast31228$18(Podcast31228 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
