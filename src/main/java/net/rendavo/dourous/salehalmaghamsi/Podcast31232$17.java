/*
 * Shows the track info dialog for one audio item without looked-up details: removes dialog 3,
 * stops the request, then shows dialog 2 with only the title and URI filled and the other fields
 * blank.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class Podcast31232$17 implements Runnable
{
	final Podcast31232 podcast;
	final AudioItem audioItem;

	Podcast31232$17(final Podcast31232 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void run(){
		podcast.removeDialog(3);
		Podcast31232.stopTrackInfoRequest(podcast);
		Podcast31232.prepareTrackInfoDialog(podcast);
		podcast.infoTitle = audioItem.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoYear = "";
		podcast.infoComment = "";
		podcast.infoUrl = audioItem.uri;
		Podcast31232.updateTrackInfoFields(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
