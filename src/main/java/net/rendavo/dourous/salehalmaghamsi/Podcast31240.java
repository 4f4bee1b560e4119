/*
 * Configures the shared track list activity for one series by returning its resource IDs, playlist
 * name, playlist file and cache file, and by forwarding status, loading flags and the current
 * playlist to Podcast31240_PlaylistManager. The base class calls these hooks and does the work.
 * Unlike the other series shown, this class declares no failed-stream field and does not override
 * getLastBadHtml. Three package methods each make one inherited call for the track info helpers.
 * The static createDownloadIntent builds a PendingIntent with buildPlayPendingIntent from a
 * Context alone.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31240. */
public class Podcast31240 extends PodcastListActivity {
    /** The track info dialog's texts, as this series' track info helpers fill them. */
    String trackInfoTitle;
    /**
     * Together with trackInfoTitle, the six texts forceFullTitleDisplay passes in declaration
     * order.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Calls the same buildPlayPendingIntent as the other series' play factories, so it yields a
     * play intent; the file literal must equal getPlaylistFileName's value.
     */
    static PendingIntent createDownloadIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31240_PlaylistManager.getActionPrefix(),
                Podcast31240_PlaylistManager.createLoadIntent(context, "Podcast31240_playlist.json"));
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31240_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31240_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31240_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31240_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31240_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31240;
    }

    @Override
    protected String getPlaylistName() {
        // Name, playlist file and cache file are each unique to this series among the files shown.
        return "Podcast31240/podcast_playlist_17";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31240_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31240_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31240_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31240_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31240_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31240_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // Read from the manager each call, with this activity as the Context; nothing here caches
        // it.
        return Podcast31240_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31240_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31240_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31240_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // Set and read through static manager calls with no instance, so the playlist is not kept
        // in a field of this activity.
        Podcast31240_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31240_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // Each factory returns a new helper per call, bound to this activity and, except the error
        // one, to the item.
        return new Podcast31240$15(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31240$16(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31240$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31240$18(this);
    }

    /** The fetch is over: nothing is pending any more. */
    void applyLandscapePrefs() {
        // Its only effect is clearPendingTrackInfo; no preference is read.
        clearPendingTrackInfo();
    }

    /** Hands the track info fields to the dialog. */
    void forceFullTitleDisplay() {
        // trackInfoShoutcast goes in the fifth slot and trackInfoDescription in the sixth, by
        // position.
        setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    /** The dialog opens at its top. */
    void savePreferences() {
        // Its only call is resetTrackInfoScroll.
        resetTrackInfoScroll();
    }
}
