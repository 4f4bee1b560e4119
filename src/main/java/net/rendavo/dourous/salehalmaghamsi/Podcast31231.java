/*
 * Configures the shared list activity for one series. Each getter returns a resource id, a file
 * name or a class. The playlist calls forward to static methods on Podcast31231_PlaylistManager,
 * which are named getPrefix and getStoredStatus here. The four create methods make fresh objects
 * bound to this activity and item. updateTrackInfo then pushes the six info fields into the dialog
 * once those objects have filled them.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31231. */
public class Podcast31231 extends PodcastListActivity {
    // Written by Podcast31231$15 to $18: the track info dialog's six texts and the live stream that
    // last failed to give its status (whether it is shown is the inherited showingTrackInfo).
    String infoTitle;
    /**
     * updateTrackInfo passes the fields in the order title, artist, album, genre, description,
     * location. The fourth slot receives infoGenre, and the sixth receives infoLocation.
     */
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoDescription;
    String infoLocation;
    /**
     * getLastBadHtml returns this unchanged. It is null until assigned.
     */
    String failedUrl;

    /**
     * The load intent's file name is a literal that must stay equal to getPlaylistFileName.
     */
    static PendingIntent createAutoplayIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31231_PlaylistManager.getPrefix(),
                Podcast31231_PlaylistManager.createLoadIntent(context, "Podcast31231_playlist.json"));
    }

    /** Gives the dialog the family's six track info texts. */
    void updateTrackInfo() {
        // Reads the fields when called, so they must all be assigned first. Any field that is
        // unset reaches the dialog as null.
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoDescription, infoLocation);
    }

    @Override
    protected String getLastBadHtml() {
        return failedUrl;
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // A new callback per request, tied to the given item, so a reply never opens the dialog
        // for another row.
        return new Podcast31231$15(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31231$16(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31231$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31231$18(this);
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31231_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31231_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31231_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31231_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31231_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31231;
    }

    @Override
    protected String getPlaylistName() {
        return "Podcast31231/podcast_playlist_8";
    }

    @Override
    protected String getPlaylistFileName() {
        // Must match the literal in createAutoplayIntent.
        return "Podcast31231_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31231_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31231_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31231_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31231_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31231_PlaylistManager.getPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status and the three checks below come from the manager with this activity as
        // context. This class stores none of them.
        return Podcast31231_PlaylistManager.getStoredStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31231_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31231_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31231_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The playlist is kept through the manager's static setter, and getCurrentPlaylist reads
        // it back through the matching getter.
        Podcast31231_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31231_PlaylistManager.getLoadedPlaylist();
    }
}
