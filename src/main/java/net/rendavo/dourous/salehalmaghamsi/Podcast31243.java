/*
 * Configures the shared track list activity for one series by returning its resource IDs, playlist
 * name, playlist file and cache file, and by forwarding status and loading flags to
 * Podcast31243_PlaylistManager. The current playlist goes through the manager's setLoadedPlaylist
 * and getLoadedPlaylist, the names used by this series. The base class drives everything through
 * these overrides. updateTrackInfo passes the info fields to setTrackInfo, and the factories
 * create helpers bound to this activity. The static createPlayIntent builds a play PendingIntent
 * from a Context alone.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31243. */
public class Podcast31243 extends PodcastListActivity {
    /** The track info dialog's texts, as this series' track info helpers fill them. */
    String infoTitle;
    /**
     * With infoTitle, the six texts updateTrackInfo passes on; infoFile goes last.
     */
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFile;
    /**
     * Declared here but read and written by no method of this class.
     */
    boolean trackInfoShown;
    /** The live stream that last failed to give its status. */
    String lastErrorMessage;

    /**
     * The file literal must match getPlaylistFileName so the load intent points at the list's own
     * file.
     */
    static PendingIntent createPlayIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31243_PlaylistManager.getActionPrefix(),
                Podcast31243_PlaylistManager.createLoadIntent(context, "Podcast31243_playlist.json"));
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31243_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31243_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31243_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31243_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31243_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31243;
    }

    @Override
    protected String getPlaylistName() {
        // Name, playlist file and cache file are each unique to this series among the files shown.
        return "Podcast31243/podcast_playlist_20";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31243_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31243_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31243_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31243_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31243_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31243_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // Fetched from the manager on each call with this activity as the Context.
        return Podcast31243_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31243_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31243_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31243_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The base hook is named setCurrentPlaylist, but this manager's methods are
        // setLoadedPlaylist and getLoadedPlaylist; both are static and take no instance.
        Podcast31243_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31243_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected String getLastBadHtml() {
        // Null until lastErrorMessage is assigned.
        return lastErrorMessage;
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // Each factory makes a new helper on every call, bound to this activity and, except the
        // error helper, to the item.
        return new Podcast31243$15(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31243$16(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31243$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31243$18(this);
    }

    /** Hands the track info fields to the dialog. */
    void updateTrackInfo() {
        // By position: title, artist, album, year, comment, file; the fields must be filled before
        // this call.
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoFile);
    }
}
