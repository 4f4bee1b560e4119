/*
 * Fetcher callback tied to one AudioItem. Status reports with codes other than -3 and -1 leave
 * lastErrorMessage unchanged, and loaded metadata is passed back together with the item to
 * onTrackMetadataLoaded.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31246LoadListener implements Fetcher.LoadCallback {
	final Podcast31246 outer;
	final AudioItem item;

	Podcast31246LoadListener(Podcast31246 podcast, AudioItem item) {
		this.outer = podcast;
		this.item = item;
	}

	@Override
	public final void onStatus(String errMsg, int errId) {
		// only these error codes keep their message
		if (errId == -3
				|| errId == -1) {
			outer.lastErrorMessage = errMsg;
		}
	}
	
	@Override
	public final void onLoaded(TrackMetadata trackMetadata) {
		outer.onTrackMetadataLoaded(item, trackMetadata);
	}
}
