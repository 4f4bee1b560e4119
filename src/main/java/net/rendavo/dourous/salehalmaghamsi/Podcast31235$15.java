/*
 * Handles the result of a track metadata load. For response codes -3 or -1, it keeps the returned
 * HTML in the outer lastBadHtml. Loaded metadata is passed, with the item, to
 * Podcast31235.access$2700.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31235$15 implements TrackMetadataLoader.LoadCallback {
	final Podcast31235 outer;
	final AudioItem item;

	Podcast31235$15(Podcast31235 podcast31235, AudioItem audioItem) {
		outer = podcast31235;
		item = audioItem;
	}

	@Override
	public final void onResponse(String html, final int responseCode) {
		if(responseCode == -3 || responseCode == -1) {
			outer.lastBadHtml = html;
		}
	}

	@Override
	public final void onLoaded(TrackMetadata trackMetadata) {
		Podcast31235.access$2700(outer, item, trackMetadata);
	}
}
