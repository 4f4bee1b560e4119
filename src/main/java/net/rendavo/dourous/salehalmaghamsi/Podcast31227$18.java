/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class Podcast31227$18 implements Runnable
{
	final Podcast31227 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Podcast31227$18(Podcast31227 podcast31227)
	{
		this$0 = podcast31227;
	}
}
