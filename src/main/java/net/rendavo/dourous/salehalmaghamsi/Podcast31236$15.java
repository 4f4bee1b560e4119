/*
 * Callback for a metadata fetch for one AudioItem: it records the URL of a failing status on the
 * Podcast31236 and passes loaded metadata to showTrackInfoDialog.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31236$15
		implements Fetcher.LoadCallback
{
	final Podcast31236 podcast;
	final AudioItem item;

	Podcast31236$15(Podcast31236 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStatus(String url, int permit)
	{
		// Only statuses -3 and -1 record the URL; any other value is ignored.
		if (permit == -3 || permit == -1) {
			podcast.lastFailedUrl = url;
		}
	}

	@Override
	public final void onLoaded(TrackMetadata trackMetadata)
	{
		Podcast31236.showTrackInfoDialog(this.podcast, this.item, trackMetadata);
	}
}
