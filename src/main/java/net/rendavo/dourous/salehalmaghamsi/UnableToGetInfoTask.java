/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable
{
	final Podcast31237 owner;
	
	UnableToGetInfoTask(Podcast31237 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
