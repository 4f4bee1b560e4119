/*
 * Passes loader events for one audio item to its Podcast31237 owner. A finished load goes to
 * onTrackMetadataLoaded, and status -3 or -1 stores the ID3 hex string in owner.infoId3Hex.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class InfoLoadCallback implements Fetcher.LoadCallback
{
	final Podcast31237 owner;
	final AudioItem audioItem;
	
	InfoLoadCallback(Podcast31237 owner, AudioItem audioItem)
	{
		this.owner    = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onStatus(final String id3BytesAsHexString, final int status)
	{
		if (status == -3 ||
		    status == -1)
		{
			owner.infoId3Hex = id3BytesAsHexString;
		}
	}
	
	@Override
	public final void onLoaded(TrackMetadata trackMetadata)
	{
		owner.onTrackMetadataLoaded(audioItem, trackMetadata);
	}
}
