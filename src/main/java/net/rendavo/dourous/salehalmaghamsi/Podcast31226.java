/*
 * Binds the generic podcast list screen to one series and holds part of its track info dialog's
 * texts. The rest are the inherited trackTitle, trackArtist and trackAlbum. The overrides return
 * this series' resources, file names and classes. Playlist state and the current playlist are
 * delegated to static methods of Podcast31226_PlaylistManager, whose action prefix comes from
 * getPrefix. Factory overrides hand the base class the helpers Podcast31226$15 to $18, each
 * holding this activity, and updateTrackInfo sends inherited and own fields to the dialog
 * together.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31226. */
public class Podcast31226 extends PodcastListActivity {
    /**
     * The track info dialog's texts, as this series' track info helpers fill them; title, artist
     * and album are the inherited trackTitle, trackArtist and trackAlbum.
     */
    String trackGenre;
    String trackComment;
    String trackPath;
    /** The live stream that last failed to give its status. */
    String errorMessage;

    /**
     * Static, so a pending play intent can be made without this activity. It takes the prefix from
     * getPrefix and the same file name as getPlaylistFileName.
     */
    static PendingIntent createAutoplayIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31226_PlaylistManager.getPrefix(),
                Podcast31226_PlaylistManager.createLoadIntent(context, "Podcast31226_playlist.json"));
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31226_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31226_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31226_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31226_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31226_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31226;
    }

    @Override
    protected String getPlaylistName() {
        // Playlist name follows series/podcast_playlist_N, with index 3 here.
        return "Podcast31226/podcast_playlist_3";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31226_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31226_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31226_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31226_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31226_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        // Both this override and createAutoplayIntent use getPrefix, so intents from either path
        // share one prefix.
        return Podcast31226_PlaylistManager.getPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Podcast31226_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31226_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31226_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31226_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // Kept in the manager, not in this activity; getCurrentPlaylist reads it back.
        Podcast31226_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31226_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected String getLastBadHtml() {
        // Returns the last stream error text as is; it is null while nothing has set it.
        return errorMessage;
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // Makes a new helper on each call, bound to this activity and the chosen item.
        return new Podcast31226$15(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31226$16(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31226$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        // The only factory that takes no item.
        return new Podcast31226$18(this);
    }

    /** Hands the track info fields to the dialog. */
    void updateTrackInfo() {
        // Sends the inherited title, artist and album, then this class's genre, comment and path,
        // in that order; set all six before calling.
        setTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
    }
}
