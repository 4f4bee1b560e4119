/*
 * Fills the Podcast31250 activity's info fields from an AudioItem, using its title and description
 * and blanking artist, album, year and comment. It removes dialog 3, resets the player UI, sets
 * infoReady and then shows dialog 2.
 */
package net.rendavo.dourous.salehalmaghamsi;

final class TrackDetailsRunnable implements Runnable {
    final Podcast31250 activity;
    final AudioItem item;
    TrackDetailsRunnable(Podcast31250 activity, AudioItem item) { this.activity = activity; this.item = item; }

    @Override
    public final void run() {
    	activity.removeDialog(3);
        activity.clearPlayerUI();
        activity.setEnabledState();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.setInfoFields();
        activity.infoReady = true;
        activity.showDialog(2); 
    }
}
