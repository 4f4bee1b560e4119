/*
 * Configures the shared list activity for one series. Its getters give the base class resource
 * ids, file names and classes. Its playlist calls forward to static methods on
 * Podcast31232_PlaylistManager, which are named getKeyPrefix, buildLoadIntent and readStatus here.
 * The four create methods return fresh objects bound to this activity. The static helpers, which
 * take the activity explicitly, open the track info dialog, end the pending fetch, push the six
 * fields and reset the dialog's scroll.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31232. */
public class Podcast31232 extends PodcastListActivity {
    // Written by Podcast31232$15 to $18: the track info dialog's six texts and the live stream that
    // last failed to give its status (whether it is shown is the inherited showingTrackInfo).
    String infoTitle;
    /**
     * updateTrackInfoFields passes the fields in the order title, artist, album, year, comment,
     * url. The sixth dialog slot therefore receives infoUrl.
     */
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    /**
     * getLastBadHtml returns this as it stands. It is null until assigned.
     */
    String fetchError;

    /**
     * The literal file name must equal getPlaylistFileName, or the pending intent loads another
     * playlist.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31232_PlaylistManager.getKeyPrefix(),
                Podcast31232_PlaylistManager.buildLoadIntent(context, "Podcast31232_playlist.json"));
    }

    /** Opens the track info dialog with the metadata fetched for the item. */
    static void onTrackMetadataLoaded(Podcast31232 activity, AudioItem item, TrackMetadata metadata) {
        // Static and taking the activity as an argument, so a holder of just a reference can reach
        // the inherited dialog.
        activity.showTrackInfoDialog(item, metadata);
    }

    /** The track info fetch is over. */
    static void stopTrackInfoRequest(Podcast31232 activity) {
        activity.clearPendingTrackInfo();
    }

    /** Gives the dialog the family's six track info texts. */
    static void updateTrackInfoFields(Podcast31232 activity) {
        // Reads all six fields at call time. They must be filled before this call, or null reaches
        // the dialog.
        activity.setTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoYear, activity.infoComment, activity.infoUrl);
    }

    /** The track info dialog opens at its top. */
    static void prepareTrackInfoDialog(Podcast31232 activity) {
        // Delegates to the inherited resetTrackInfoScroll. Calling it before the dialog is shown
        // makes the dialog open at its top.
        activity.resetTrackInfoScroll();
    }

    @Override
    protected String getLastBadHtml() {
        return fetchError;
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // A new callback per request, bound to this activity and the given item.
        return new Podcast31232$15(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31232$16(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31232$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31232$18(this);
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31232_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31232_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31232_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31232_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31232_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31232;
    }

    @Override
    protected String getPlaylistName() {
        return "Podcast31232/podcast_playlist_9";
    }

    @Override
    protected String getPlaylistFileName() {
        // Must match the literal in createPlayPendingIntent.
        return "Podcast31232_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31232_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31232_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31232_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31232_PlaylistManager.buildLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31232_PlaylistManager.getKeyPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status and the checks below are taken from the manager with this activity as
        // context.
        return Podcast31232_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31232_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31232_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31232_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The playlist is stored through the manager's static setter, not on this instance.
        Podcast31232_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31232_PlaylistManager.getLoadedPlaylist();
    }
}
