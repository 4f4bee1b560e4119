/*
 * Binds the generic podcast list screen to one series and adds a track info dialog. Resource ids,
 * file names and classes come from the overrides, while playlist state and the current playlist
 * live in Podcast31224_PlaylistManager. For track info, the base class receives a metadata load
 * callback, a listener for fetched info, a fallback task and an error task. The listener and the
 * fallback write the trackInfo fields on this activity, call updateTrackInfoViews so the dialog
 * receives them, and then open the dialog.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31224. */
public class Podcast31224 extends PodcastListActivity {
    /** The track info dialog's texts, as this series' track info helpers fill them. */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Works like the other series' static helpers, but through this manager's getActionPrefix and
     * createLoadIntent. The file name matches getPlaylistFileName.
     */
    static PendingIntent createDownloadIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31224_PlaylistManager.getActionPrefix(),
                Podcast31224_PlaylistManager.createLoadIntent(context, "Podcast31224_playlist.json"));
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31224_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31224_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31224_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31224_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31224_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31224;
    }

    @Override
    protected String getPlaylistName() {
        return "Podcast31224/podcast_playlist_1";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31224_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31224_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31224_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31224_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31224_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31224_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Podcast31224_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31224_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31224_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31224_PlaylistManager.isSaving(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // Stored in the manager through setLoadedPlaylist; getCurrentPlaylist reads it back with
        // getLoadedPlaylist.
        Podcast31224_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31224_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // Each call builds a new callback bound to this activity and the chosen item.
        return new TrackLoadListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        // The returned callback fills the dialog fields from the fetched info, or blanks them when
        // none arrives.
        return new Podcast31224TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        // Returned to the base class as the path that opens the dialog without fetched metadata.
        return new Podcast31224ShowTrackInfoTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        // The error task needs no item, since it only closes dialog 3 and shows a toast.
        return new Podcast31224TrackInfoErrorTask(this);
    }

    /** Shows the track info dialog with the fetched metadata. */
    void startTrackInfo(AudioItem item, TrackMetadata metadata) {
        showTrackInfoDialog(item, metadata);
    }

    /** The fetch is over: nothing is pending any more. */
    void resetTrackInfo() {
        clearPendingTrackInfo();
    }

    /** Hands the track info fields to the dialog. */
    void updateTrackInfoViews() {
        // Must run after the fields are set; both helpers assign them first and only then call
        // this.
        setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    /** The dialog opens at its top. */
    void prepareTrackInfo() {
        // Both helpers call this before showDialog(2), though at different points in their
        // sequence.
        resetTrackInfoScroll();
    }
}
