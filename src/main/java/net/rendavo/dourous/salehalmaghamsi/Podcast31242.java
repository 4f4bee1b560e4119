/*
 * Configures the shared track list activity for one series by returning its resource IDs, playlist
 * name, playlist file and cache file, and by forwarding status, loading flags and the current
 * playlist to Podcast31242_PlaylistManager. The base class makes all decisions through these
 * overrides. Track info texts sit in the trackInfo fields and updateTrackInfo passes them to
 * setTrackInfo. The factories create helpers bound to this activity for loading and showing track
 * info. The static createPlayIntent builds a play PendingIntent for this series from a Context
 * alone.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31242. */
public class Podcast31242 extends PodcastListActivity {
    /** The track info dialog's texts, as this series' track info helpers fill them. */
    String trackInfoTitle;
    /**
     * Together with trackInfoTitle, the six texts updateTrackInfo hands on; year is fourth and
     * location last.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoLocation;
    /**
     * Declared here but used by no method of this class.
     */
    boolean trackInfoRequested;
    /** The live stream that last failed to give its status. */
    String lastErrorMessage;

    /**
     * The file literal equals getPlaylistFileName's value; keep them equal so the load intent
     * names the list's playlist file.
     */
    static PendingIntent createPlayIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31242_PlaylistManager.getActionPrefix(),
                Podcast31242_PlaylistManager.createLoadIntent(context, "Podcast31242_playlist.json"));
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31242_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31242_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31242_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31242_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31242_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31242;
    }

    @Override
    protected String getPlaylistName() {
        // Each of the three names differs from every other series shown, so no files are shared.
        return "Podcast31242/podcast_playlist_19";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31242_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31242_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31242_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31242_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31242_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31242_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // This series' manager calls its status method getStatus; the value is fetched with this
        // activity as the Context each time.
        return Podcast31242_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31242_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31242_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31242_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The current playlist passes only through static manager calls with no instance.
        Podcast31242_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31242_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected String getLastBadHtml() {
        // Null until lastErrorMessage is assigned.
        return lastErrorMessage;
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // Each factory returns a new helper on every call; only the error helper is made without
        // the item.
        return new Podcast31242$15(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31242$16(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31242$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31242$18(this);
    }

    /** Hands the track info fields to the dialog. */
    void updateTrackInfo() {
        // By position: title, artist, album, year, comment, location; fill the fields before
        // calling.
        setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoComment, trackInfoLocation);
    }
}
