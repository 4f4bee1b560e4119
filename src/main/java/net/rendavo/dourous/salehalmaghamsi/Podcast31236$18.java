/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31236$18
		implements Runnable
{
	final Podcast31236 podcast;

	Podcast31236$18(Podcast31236 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
