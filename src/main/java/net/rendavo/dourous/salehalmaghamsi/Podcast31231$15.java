/*
 * Callback for a track metadata fetch. When the status code is -3 or -1 it stores the URL in the
 * outer object's failedUrl. Loaded metadata is passed, with the captured item, to
 * showTrackInfoDialog.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31231$15 implements Fetcher.LoadCallback {
	final /* synthetic */ Podcast31231 outer;
	final /* synthetic */ AudioItem item;
	Podcast31231$15(Podcast31231 podcast, AudioItem item) { outer = podcast; this.item = item; }
	@Override
	public final void onStatus(String url, int i) {
		if ( ( i == -3 ) || ( i == -1 )) {
			outer.failedUrl = url;
		}
	}
	@Override
	public final void onLoaded(TrackMetadata trackMetadata) {
		outer.showTrackInfoDialog(item, trackMetadata);
	}
}
