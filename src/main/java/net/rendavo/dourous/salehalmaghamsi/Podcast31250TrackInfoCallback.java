/*
 * Fills Podcast31250's info fields for one track and opens the track info dialog. Title and
 * description come from the item; artist, album and year come from the fetched track info when
 * there is any.
 */
package net.rendavo.dourous.salehalmaghamsi;

/**
 * The callback invoked to update info display with the track details
 */
final class Podcast31250TrackInfoCallback implements TrackInfoListener {
    final Podcast31250 activity;
    final AudioItem item;
    Podcast31250TrackInfoCallback(Podcast31250 activity, AudioItem item) { this.activity = activity; this.item = item; }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	// removeDialog(3) drops that managed dialog and its saved state; showDialog(2) at the end
    	// lets Android create and prepare dialog 2 before it appears.
    	activity.removeDialog(3);
        activity.clearPlayerUI();
        activity.infoTitle = item.title;
        // With no track info, artist, album and year are blanked, so values from an earlier track
        // are not kept. Title and description always come from the item.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        }
        else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // Must follow all six assignments: setInfoFields passes the fields' current values, so
        // calling it earlier would show the previous track's texts.
        activity.setInfoFields();
        // infoReady is set before setEnabledState, so the enabled state takes it into account.
        activity.infoReady = true;
        activity.setEnabledState();
        activity.showDialog(2); 
    }
}
