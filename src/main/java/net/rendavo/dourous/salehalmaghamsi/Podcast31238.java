/*
 * Configures the shared track list activity for one series by returning its resource IDs, playlist
 * name, playlist file and cache file, and by forwarding status, loading flags and the current
 * playlist to Podcast31238_PlaylistManager. The base class calls these overrides and holds all
 * behaviour. Four static methods take the activity as an argument and call one inherited track
 * info step each, one of them passing the six info fields to setTrackInfo. The factories return
 * named helper classes bound to this activity for loading and showing track info. createPlayIntent
 * builds a play PendingIntent from a Context alone.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31238. */
public class Podcast31238 extends PodcastListActivity {
    /** The track info dialog's texts, as this series' helpers fill them. */
    String infoTitle;
    /**
     * Together with infoTitle, the texts refreshDetails passes on; this series sends infoGenre in
     * the fourth slot.
     */
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * Declared here but neither read nor written by any method of this class.
     */
    boolean trackInfoReady;
    /** The live stream that last failed to give its status. */
    String failedTrackUrl;

    /**
     * The file literal must match getPlaylistFileName so the load intent and the list use the same
     * playlist file.
     */
    static PendingIntent createPlayIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31238_PlaylistManager.getActionPrefix(),
                Podcast31238_PlaylistManager.createLoadIntent(context, "Podcast31238_playlist.json"));
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31238_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31238_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31238_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31238_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31238_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31238;
    }

    @Override
    protected String getPlaylistName() {
        // Each of the three names is unique to this series among the files shown, so series do not
        // share a playlist or cache file.
        return "Podcast31238/podcast_playlist_15";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31238_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31238_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31238_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31238_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31238_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31238_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The manager's status method is readStatus here, called with this activity as the Context
        // on every request.
        return Podcast31238_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31238_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31238_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31238_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // Only static manager calls, with no instance, store and read the current playlist.
        Podcast31238_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31238_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Each static helper takes the activity as an argument and only calls one inherited method on
     * it.
     */
    static void applyMetadata(Podcast31238 owner, AudioItem item, TrackMetadata metadata) {
        owner.showTrackInfoDialog(item, metadata);
    }

    static void resetTrackInfo(Podcast31238 owner) {
        owner.clearPendingTrackInfo();
    }

    static void refreshDetails(Podcast31238 owner) {
        // Order is title, artist, album, genre, comment, URL; setTrackInfo takes them by position,
        // so the fields must be filled first.
        owner.setTrackInfo(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoUrl);
    }

    static void prepareDialog(Podcast31238 owner) {
        owner.resetTrackInfoScroll();
    }

    @Override
    protected String getLastBadHtml() {
        // Null until failedTrackUrl is assigned.
        return failedTrackUrl;
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // Each factory makes a new helper on every call; only the error runnable is made without
        // the item.
        return new Podcast31238TrackLoadCallback(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31238TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31238FallbackRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31238ErrorRunnable(this);
    }
}
