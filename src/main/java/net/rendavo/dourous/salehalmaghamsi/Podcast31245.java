/*
 * Supplies one series' settings to the base track-list activity: each overridden getter returns a
 * fixed resource id, playlist name, file name or class for Podcast31245. Status, busy checks and
 * the current playlist are not kept here. They are asked of Podcast31245_PlaylistManager's static
 * methods on each call. The create* factories build a fresh callback object per request, holding
 * this activity and, where given, the item. The static helpers at the end act on an owner passed
 * in, not on this.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31245. */
public class Podcast31245 extends PodcastListActivity {
    /** The track info dialog's texts, as this series' track info helpers fill them. */
    String trackComment;
    String trackLocation;
    boolean trackInfoReady;
    /** The live stream that last failed to give its status. */
    String fetchMessage;

    /**
     * Static, so callers need no activity instance; the series' action prefix and load intent are
     * added to the caller's arguments. The file name is written out here and must stay equal to
     * getPlaylistFileName(), or the intent would load a different file from the one the list uses.
     */
    static PendingIntent buildDownloadIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31245_PlaylistManager.getActionPrefix(),
                Podcast31245_PlaylistManager.createLoadIntent(context, "Podcast31245_playlist.json"));
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31245_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31245_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31245_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31245_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31245_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31245;
    }

    /**
     * A path-like name with the series folder, distinct from the bare file name that
     * getPlaylistFileName returns.
     */
    @Override
    protected String getPlaylistName() {
        return "Podcast31245/podcast_playlist_22";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31245_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31245_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31245_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31245_PlaylistManager.class;
    }

    /**
     * Goes through the same manager method as buildDownloadIntent, so the instance and static
     * paths build load intents alike.
     */
    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31245_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31245_PlaylistManager.getActionPrefix();
    }

    /**
     * Each status or busy query asks the manager afresh with this activity as context; nothing is
     * cached here.
     */
    @Override
    protected PlaylistStatus readStatus() {
        return Podcast31245_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31245_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31245_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31245_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * The playlist is handed to a static manager method, so it is held outside this activity
     * instance, and getCurrentPlaylist reads it back from there.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast31245_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31245_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Returns fetchMessage as stored; it stays null until something assigns it.
     */
    @Override
    protected String getLastBadHtml() {
        return fetchMessage;
    }

    /**
     * No factory caches its result: every call builds a new object bound to this activity, so each
     * request gets its own callback.
     */
    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        return new Podcast31245$15(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31245$16(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31245$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31245$18(this);
    }

    /** Shows the track info dialog with the fetched metadata. */
    static void onTrackMetadata(Podcast31245 owner, AudioItem item, TrackMetadata metadata) {
        owner.showTrackInfoDialog(item, metadata);
    }

    /** The fetch is over: nothing is pending any more. */
    static void resetTrackState(Podcast31245 owner) {
        owner.clearPendingTrackInfo();
    }

    /** Hands the track info fields to the dialog. */
    static void fillTrackFields(Podcast31245 owner) {
        // The dialog takes six texts by position: title, artist, album, year, comment, location.
        // Swapping two arguments swaps where they appear.
        owner.setTrackInfo(owner.trackTitle, owner.trackArtist, owner.trackAlbum,
                owner.trackYear, owner.trackComment, owner.trackLocation);
    }

    /** The dialog opens at its top. */
    static void prepareTrackDialog(Podcast31245 owner) {
        owner.resetTrackInfoScroll();
    }
}
