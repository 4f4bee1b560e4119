/*
 * Receives the result of fetching one audio item's track metadata. Codes -3 and -1 store the
 * message in the podcast's fetchError, other codes are ignored, and loaded metadata goes to
 * onTrackMetadataLoaded.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31232$15 implements Fetcher.LoadCallback
{
	final Podcast31232 podcast;
	final AudioItem audioItem;

	Podcast31232$15(final Podcast31232 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStatus(final String message, final int code) {
		if(code == -3 || code == -1) {
				podcast.fetchError = message;
		}
	}

	@Override
	public final void onLoaded(final TrackMetadata track) {
		Podcast31232.onTrackMetadataLoaded(podcast, audioItem, track);
	}
}
