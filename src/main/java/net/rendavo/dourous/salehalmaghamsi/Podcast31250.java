/*
 * Configures the base track-list activity for series Podcast31250 and forwards status, busy and
 * playlist queries to Podcast31250_PlaylistManager. Its helpers are driven by
 * Podcast31250TrackInfoCallback, which calls clearPlayerUI, fills the info fields, then calls
 * setInfoFields and setEnabledState and shows dialog 2. Podcast31250TrackLoadCallback stores file
 * names in errorFilename for results -3 and -1 and passes loaded metadata to onTrackLoaded.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31250. */
public class Podcast31250 extends PodcastListActivity {
    /** The track info dialog's texts as the helpers set them, in the dialog's order. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean infoReady;

    /** The live stream that last failed to give its status. */
    String errorFilename;

    /**
     * Static, so no activity instance is needed; the series' action prefix and load intent are
     * added. The file name written here must stay equal to getPlaylistFileName().
     */
    static PendingIntent createPlayIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31250_PlaylistManager.getActionPrefix(),
                Podcast31250_PlaylistManager.createLoadIntent(context, "Podcast31250_playlist.json"));
    }

    /** A live stream's status arrived: the track info dialog shows it. */
    void onTrackLoaded(AudioItem item, TrackMetadata metadata) {
        showTrackInfoDialog(item, metadata);
    }

    /** The track info fetch is over. */
    void clearPlayerUI() {
        // Only clears the pending track info; the info fields keep their values.
        clearPendingTrackInfo();
    }

    /** The dialog takes the texts above. */
    void setInfoFields() {
        // Six texts by position: title, artist, album, year, comment, description; their values
        // are taken at call time.
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    /** The dialog opens at its top. */
    void setEnabledState() {
        // Only resets the track info dialog's scroll; it changes no enabled state and does not
        // read infoReady.
        resetTrackInfoScroll();
    }

    @Override
    protected String getLastBadHtml() {
        // Returns the file name that Podcast31250TrackLoadCallback last stored for result -3 or
        // -1; null before any such result.
        return errorFilename;
    }

    /**
     * Each call builds a new callback bound to this activity and the item; nothing is reused.
     */
    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        return new Podcast31250TrackLoadCallback(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31250TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new TrackDetailsRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new TrackErrorRunnable(this);
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31250_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31250_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31250_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31250_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31250_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31250;
    }

    /**
     * Series folder plus playlist name, separate from getPlaylistFileName's bare file name.
     */
    @Override
    protected String getPlaylistName() {
        return "Podcast31250/podcast_playlist_28";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31250_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31250_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31250_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31250_PlaylistManager.class;
    }

    /**
     * Same manager call as createPlayIntent, so both paths build load intents alike.
     */
    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31250_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31250_PlaylistManager.getActionPrefix();
    }

    /**
     * Asked of the manager each time, with this activity as context.
     */
    @Override
    protected PlaylistStatus readStatus() {
        return Podcast31250_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31250_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31250_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31250_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Stored through a static manager method, so it is held outside this activity instance.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast31250_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31250_PlaylistManager.getCurrentPlaylist();
    }
}
