/*
 * Callback for a metadata fetch of one audio item; loaded metadata is passed with the item to
 * Podcast31228.showTrackMetadata.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31228$15 implements Fetcher.LoadCallback
{
	final Podcast31228 podcast;
	final AudioItem item;

	Podcast31228$15(Podcast31228 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStatus(String url,
			int code)
	{
		// Only codes -3 and -1 record the URL in failedUrl; any other code is ignored.
		if (code == -3 || code == -1)
		{
			podcast.failedUrl = url;
		}
	}

	@Override
	public final void onLoaded(TrackMetadata metadata)
	{
		Podcast31228.showTrackMetadata(podcast, item, metadata);
	}
}
