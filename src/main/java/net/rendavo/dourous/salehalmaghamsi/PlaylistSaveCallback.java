/*
 * Fetcher callback for one audio item: status -3 or -1 stores the returned HTML in
 * podcast.lastBadHtml, and loaded metadata goes to podcast.showTrackInfo with the same item.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class PlaylistSaveCallback implements Fetcher.LoadCallback {
	final Podcast31251 podcast;
	final AudioItem item;

	PlaylistSaveCallback(Podcast31251 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStatus(String html, int status) {
		if (status == -3 || status == -1) {
			podcast.lastBadHtml = html;
		}
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		podcast.showTrackInfo(item, metadata);
	}
}
