/*
 * Supplies the settings of series Podcast31246 to the base track-list activity and passes status,
 * busy and playlist queries on to Podcast31246_PlaylistManager. Its four dialog helpers are
 * package-private instance methods, reachable from the callback classes that the create* factories
 * build around this activity. applyTrackInfo copies the six text fields into the dialog in their
 * declared order.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31246. */
public class Podcast31246 extends PodcastListActivity {
    /** The track info dialog's texts as the helpers set them, in the dialog's order. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;

    /** The live stream that last failed to give its status. */
    String lastErrorMessage;

    /**
     * Static, and tied to this series through the manager's action prefix and a load intent for
     * Podcast31246_playlist.json. That name must match getPlaylistFileName() so both paths load
     * the same file.
     */
    static PendingIntent createAutoplayIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31246_PlaylistManager.getActionPrefix(),
                Podcast31246_PlaylistManager.createLoadIntent(context, "Podcast31246_playlist.json"));
    }

    /** A live stream's status arrived: the track info dialog shows it. */
    void onTrackMetadataLoaded(AudioItem item, TrackMetadata metadata) {
        showTrackInfoDialog(item, metadata);
    }

    /** The track info fetch is over. */
    void cancelTrackInfoUpdate() {
        // Only clears the pending track info state; the text fields keep their values.
        clearPendingTrackInfo();
    }

    /** The dialog takes the texts above. */
    void applyTrackInfo() {
        // Position decides the dialog slot: genre goes fourth and description sixth, so the same
        // setTrackInfo slots hold different kinds of text in different series.
        setTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
    }

    /** The dialog opens at its top. */
    void resetTrackDialog() {
        resetTrackInfoScroll();
    }

    /**
     * Returns the last value stored in lastErrorMessage, null until one is assigned.
     */
    @Override
    protected String getLastBadHtml() {
        return lastErrorMessage;
    }

    /**
     * Each call builds a new Podcast31246LoadListener for the given item; nothing is cached here.
     */
    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        return new Podcast31246LoadListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31246TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31246UpdateRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31246ErrorRunnable(this);
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31246_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31246_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31246_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31246_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31246_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31246;
    }

    /**
     * Series folder plus playlist name; differs from the bare file name returned by
     * getPlaylistFileName.
     */
    @Override
    protected String getPlaylistName() {
        return "Podcast31246/podcast_playlist_23";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31246_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31246_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31246_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31246_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31246_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31246_PlaylistManager.getActionPrefix();
    }

    /**
     * Queries go to the manager on every call, with this activity as context; no answer is cached
     * here.
     */
    @Override
    protected PlaylistStatus readStatus() {
        return Podcast31246_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31246_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31246_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31246_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Stored through the manager's setLoadedPlaylist and read back by getLoadedPlaylist below. The
     * base class's current-playlist methods map to these differently named manager calls.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast31246_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31246_PlaylistManager.getLoadedPlaylist();
    }
}
