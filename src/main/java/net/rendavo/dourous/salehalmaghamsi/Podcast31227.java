/*
 * Binds the generic podcast list screen to one series and keeps the texts of its track info
 * dialog, including a note and a description field. The overrides return this series' resources,
 * file names and classes. Playlist state and the current playlist are delegated to static methods
 * of Podcast31227_PlaylistManager, whose status reader is getStatus. Factory overrides give the
 * base class the helpers Podcast31227$15 to $18, each built around this activity, and
 * updateTrackInfo hands the filled fields to the dialog.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31227. */
public class Podcast31227 extends PodcastListActivity {
    /** The track info dialog's texts, as this series' track info helpers fill them. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoNote;
    String infoDescription;
    boolean showingInfo;
    /** The live stream that last failed to give its status. */
    String loadErrorMessage;

    /**
     * Builds a pending play intent without an activity; the load intent uses the same file name as
     * getPlaylistFileName.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31227_PlaylistManager.getActionPrefix(),
                Podcast31227_PlaylistManager.createLoadIntent(context, "Podcast31227_playlist.json"));
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31227_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31227_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31227_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31227_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31227_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31227;
    }

    @Override
    protected String getPlaylistName() {
        // Playlist name follows series/podcast_playlist_N, with index 4 here.
        return "Podcast31227/podcast_playlist_4";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31227_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31227_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31227_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31227_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31227_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31227_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // Reads the manager's saved status through getStatus, with this activity as the Context.
        return Podcast31227_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31227_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31227_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31227_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // Kept in the manager, not in this activity; getCurrentPlaylist reads it back.
        Podcast31227_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31227_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected String getLastBadHtml() {
        // Returns the last stream error text as is; it is null while nothing has set it.
        return loadErrorMessage;
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // Makes a new helper on each call, bound to this activity and the chosen item.
        return new Podcast31227$15(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31227$16(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31227$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        // The only factory that takes no item.
        return new Podcast31227$18(this);
    }

    /** Hands the track info fields to the dialog. */
    void updateTrackInfo() {
        // Argument order matters: genre, note and description go into the fourth to sixth
        // positions of setTrackInfo, so set all six fields before calling.
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoNote, infoDescription);
    }
}
