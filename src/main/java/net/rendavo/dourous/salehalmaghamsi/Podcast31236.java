/*
 * Configures the shared track list activity for one series by returning its resource IDs, playlist
 * name, playlist file and cache file, and by forwarding status, loading flags and the current
 * playlist to Podcast31236_PlaylistManager. The base class drives all behaviour through these
 * overrides. Four static forwarders take an instance and call its inherited track info steps, one
 * of which passes the six info fields to setTrackInfo. The factory methods create the helpers the
 * base class uses to load and show track info, each bound to this activity. createAutoPlayIntent
 * builds a play PendingIntent from a Context alone.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31236. */
public class Podcast31236 extends PodcastListActivity {
    /** The track info dialog's texts, as this series' helpers fill them. */
    String infoTitle;
    /**
     * Together with infoTitle, these strings are what updateTrackViews hands to setTrackInfo;
     * infoYear goes fourth and infoPath last.
     */
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean trackInfoReady;
    /** The live stream that last failed to give its status. */
    String lastFailedUrl;

    /**
     * Builds the play PendingIntent from this series' action prefix and a load intent for the same
     * file name that getPlaylistFileName returns; keep the literal and that method equal.
     */
    static PendingIntent createAutoPlayIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31236_PlaylistManager.getActionPrefix(),
                Podcast31236_PlaylistManager.createLoadIntent(context, "Podcast31236_playlist.json"));
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31236_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31236_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31236_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31236_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31236_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31236;
    }

    @Override
    protected String getPlaylistName() {
        // Name, playlist file and cache file are three separate values, each unique to this series
        // among the files shown.
        return "Podcast31236/podcast_playlist_13";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31236_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31236_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31236_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31236_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31236_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31236_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // This series' manager names its status method readStatus; the result comes from the
        // manager on each call, with this activity as the Context.
        return Podcast31236_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31236_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31236_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31236_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // Setting and getting the current playlist pass no instance, so the playlist is held on
        // the manager side and not in this activity.
        Podcast31236_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31236_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Each static forwarder takes the activity as an argument and does nothing but call one
     * inherited method on it, so a caller needs only the instance.
     */
    static void showTrackInfoDialog(Podcast31236 podcast, AudioItem item, TrackMetadata metadata) {
        podcast.showTrackInfoDialog(item, metadata);
    }

    static void resetTrackInfo(Podcast31236 podcast) {
        podcast.clearPendingTrackInfo();
    }

    static void updateTrackViews(Podcast31236 podcast) {
        // Argument order is title, artist, album, year, comment, path; setTrackInfo reads them by
        // position.
        podcast.setTrackInfo(podcast.infoTitle, podcast.infoArtist, podcast.infoAlbum, podcast.infoYear, podcast.infoComment, podcast.infoPath);
    }

    static void refreshTrackInfoUi(Podcast31236 podcast) {
        podcast.resetTrackInfoScroll();
    }

    @Override
    protected String getLastBadHtml() {
        // Null until lastFailedUrl is assigned.
        return lastFailedUrl;
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // A new helper is made on every call and kept by no field here; the error helper is bound
        // to the activity only.
        return new Podcast31236$15(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31236$16(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31236$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31236$18(this);
    }
}
