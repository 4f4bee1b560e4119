/*
 * Fills the owner's info fields from a track-info result, then shows dialog 2 in place of dialog
 * 3. The location and URI come from the audio item. A null trackInfo leaves title, artist and
 * album blank, and the comment is always blank.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class ShowTrackInfoListener implements TrackInfoListener
{
	final Podcast31237 owner;
	final AudioItem audioItem;
	
	ShowTrackInfoListener(Podcast31237 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) 
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		
		owner.infoFileName = audioItem.location;
		
		if (trackInfo != null)
		{
			owner.infoTitle  = trackInfo.title;
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum  = trackInfo.album;
		}
		else
		{
			owner.infoTitle  = "";
			owner.infoArtist = "";
			owner.infoAlbum  = "";
		}
		
		owner.infoComment = "";
		owner.infoUrl     = audioItem.uri;
		owner.refreshTrackInfo();
		owner.infoDialogShown = true;
		owner.stopLoadingTrackInfo();
		
		owner.showDialog(2);             
	}
}
