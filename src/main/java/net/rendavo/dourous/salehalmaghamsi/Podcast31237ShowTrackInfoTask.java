/*
 * Runnable that fills the owner's track info with only the item's location and URI, clears the
 * other four texts, and shows dialog 2 after removing dialog 3.
 */
package net.rendavo.dourous.salehalmaghamsi;

/**
 * Shows dialog 2 with only file name and URL. Unlike ShowTrackInfoListener, it stops loading
 * before setting fields.
 */
final class Podcast31237ShowTrackInfoTask implements Runnable
{
	final Podcast31237 owner;
	final AudioItem audioItem;
	
	Podcast31237ShowTrackInfoTask(Podcast31237 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.stopLoadingTrackInfo();
		
		owner.infoFileName = audioItem.location;
		// Empty strings, not null, go to the dialog for the four tags.
		owner.infoTitle    = "";
		owner.infoArtist   = "";
		owner.infoAlbum    = "";
		owner.infoComment  = "";
		owner.infoUrl      = audioItem.uri;
		owner.refreshTrackInfo();
		owner.infoDialogShown = true;
		owner.showDialog(2);
	}
}
