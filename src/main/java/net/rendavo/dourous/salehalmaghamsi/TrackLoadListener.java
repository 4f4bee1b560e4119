/*
 * Routes Fetcher load results to Podcast31224: a loaded TrackMetadata starts the track info for
 * the stored AudioItem.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class TrackLoadListener implements Fetcher.LoadCallback {
	final Podcast31224 podcast;
	final AudioItem item;

	TrackLoadListener(Podcast31224 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStatus(String details, int errorCode) {
		// Only error codes -3 and -1 keep their details in lastBadHtml; any other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			podcast.lastBadHtml = details;
			break;
		}

	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		podcast.startTrackInfo(item, metadata);

	}

}
