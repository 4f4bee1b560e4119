/*
 * Configures the base track-list activity for series Podcast31248 and forwards status, busy and
 * playlist queries to Podcast31248_PlaylistManager's static methods. The create* factories build
 * TrackFetchCallback, TrackInfoReceiver, ShowTrackDialogTask and TrackInfoFailedTask around this
 * activity. The package-private helpers let such objects clear the pending state, copy the six
 * text fields into the dialog, reset its scroll and show fetched metadata.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31248. */
public class Podcast31248 extends PodcastListActivity {
    /** The track info dialog's texts as the helpers set them, in the dialog's order. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackDialogRequested;

    /** The live stream that last failed to give its status. */
    String failedLocalName;

    /**
     * Static, so callers need no instance; the series' action prefix and load intent are added
     * here. The written-out file name must stay equal to getPlaylistFileName().
     */
    static PendingIntent createDownloadIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31248_PlaylistManager.getActionPrefix(),
                Podcast31248_PlaylistManager.createLoadIntent(context, "Podcast31248_playlist.json"));
    }

    /** A live stream's status arrived: the track info dialog shows it. */
    void onTrackMetadataLoaded(AudioItem item, TrackMetadata metadata) {
        showTrackInfoDialog(item, metadata);
    }

    /** The track info fetch is over. */
    void clearTrackInfoRequest() {
        // Only clears the pending track info; the text fields are left as they are.
        clearPendingTrackInfo();
    }

    /** The dialog takes the texts above. */
    void applyTrackDialogFields() {
        // Six texts by position: title, artist, album, genre, comment, url. Assign the fields
        // before calling, since the dialog receives their values at this moment.
        setTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl);
    }

    /** The dialog opens at its top. */
    void prepareTrackDialog() {
        resetTrackInfoScroll();
    }

    @Override
    protected String getLastBadHtml() {
        // Returns failedLocalName as last stored; null until it is assigned.
        return failedLocalName;
    }

    /**
     * Each factory call makes a new object bound to this activity; nothing is reused between
     * requests.
     */
    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        return new TrackFetchCallback(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoReceiver(this, item);
    }

    /**
     * Fallback and error tasks are Runnables; only the fallback carries the item, and the error
     * task knows just the activity.
     */
    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new ShowTrackDialogTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new TrackInfoFailedTask(this);
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31248_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31248_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31248_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31248_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31248_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31248;
    }

    /**
     * Series folder plus playlist name; the file name comes from getPlaylistFileName instead.
     */
    @Override
    protected String getPlaylistName() {
        return "Podcast31248/podcast_playlist_25";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31248_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31248_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31248_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31248_PlaylistManager.class;
    }

    /**
     * Uses the same manager method as createDownloadIntent, so both paths build the load intent
     * alike.
     */
    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31248_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31248_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Podcast31248_PlaylistManager.readStatus(this);
    }

    /**
     * Each busy check is its own manager call; isLoadingOrExpanding and isSavingOrExpanding are
     * not derived from isExpanding here.
     */
    @Override
    protected boolean isExpanding() {
        return Podcast31248_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31248_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31248_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Stored through a static manager method, so the playlist lives outside this activity
     * instance.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast31248_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31248_PlaylistManager.getCurrentPlaylist();
    }
}
