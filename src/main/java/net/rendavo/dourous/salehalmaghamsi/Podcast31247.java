/*
 * Configures the base track-list activity for series Podcast31247 with fixed resource ids, names
 * and classes, and forwards status, busy and playlist queries to Podcast31247_PlaylistManager.
 * Track info goes through instance helpers. resetTrackInfo clears the pending state,
 * updateTrackInfo pushes the six text fields to the dialog, refreshViews resets its scroll, and
 * onTrackMetadataLoaded shows the dialog with fetched metadata.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31247. */
public class Podcast31247 extends PodcastListActivity {
    /** The track info dialog's texts as the helpers set them, in the dialog's order. */
    String trackCategory;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackLength;
    String trackUrl;
    boolean trackInfoChanged;

    /** The live stream that last failed to give its status. */
    String responseUrl;

    /**
     * Static, so no activity instance is needed. The load intent names Podcast31247_playlist.json
     * directly; keep it in step with getPlaylistFileName() or the two paths load different files.
     */
    static PendingIntent createDownloadPendingIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31247_PlaylistManager.getActionPrefix(),
                Podcast31247_PlaylistManager.createLoadIntent(context, "Podcast31247_playlist.json"));
    }

    /** A live stream's status arrived: the track info dialog shows it. */
    void onTrackMetadataLoaded(AudioItem item, TrackMetadata metadata) {
        showTrackInfoDialog(item, metadata);
    }

    /** The track info fetch is over. */
    void resetTrackInfo() {
        // Clears only the pending track info state; no field is reset.
        clearPendingTrackInfo();
    }

    /** The dialog takes the texts above. */
    void updateTrackInfo() {
        // Arguments go by position, so trackCategory fills the dialog's first slot and trackTitle
        // its second. Reordering the field declarations moves nothing; only reordering these
        // arguments does.
        setTrackInfo(trackCategory, trackTitle, trackArtist, trackAlbum, trackLength, trackUrl);
    }

    /** The dialog opens at its top. */
    void refreshViews() {
        // Only resets the track info dialog's scroll; no other view is refreshed.
        resetTrackInfoScroll();
    }

    @Override
    protected String getLastBadHtml() {
        // Hands back responseUrl as last stored; null until something assigns it.
        return responseUrl;
    }

    /**
     * A new callback object per call, bound to this activity and the item; the factories cache
     * nothing.
     */
    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        return new Podcast31247LoadCallback(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31247TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31247ShowDialogTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31247ToastTask(this);
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31247_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31247_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31247_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31247_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31247_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31247;
    }

    /**
     * Series folder plus playlist name, not the bare file name used by getPlaylistFileName.
     */
    @Override
    protected String getPlaylistName() {
        return "Podcast31247/podcast_playlist_24";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31247_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31247_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31247_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31247_PlaylistManager.class;
    }

    /**
     * Same manager call as createDownloadPendingIntent uses, so both build load intents alike.
     */
    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31247_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31247_PlaylistManager.getActionPrefix();
    }

    /**
     * Asked of the manager on every call; no status is kept in this activity.
     */
    @Override
    protected PlaylistStatus readStatus() {
        return Podcast31247_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31247_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31247_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31247_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * The playlist is passed to a static manager method and so is held outside this activity
     * instance.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast31247_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31247_PlaylistManager.getCurrentPlaylist();
    }
}
