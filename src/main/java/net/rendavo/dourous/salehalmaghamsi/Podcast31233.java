/*
 * Configures the shared list activity for one series. Each getter answers the base class with a
 * resource id, a file name or a class. Playlist state is reached through static calls on
 * Podcast31233_PlaylistManager, named actionPrefix and setCurrentPlaylist here. The four create
 * methods make fresh objects bound to this activity. updateTrackInfo then hands the six trackInfo
 * fields to the dialog once those objects have filled them.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31233. */
public class Podcast31233 extends PodcastListActivity {
    // Written by Podcast31233$15 to $18: the track info dialog's six texts, whether it is shown, and
    // the live stream that last failed to give its status.
    String trackInfoTitle;
    /**
     * updateTrackInfo passes the fields in the order title, artist, album, genre, comment, path.
     * The fourth and sixth dialog slots therefore get trackInfoGenre and trackInfoPath.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoPath;
    boolean trackInfoShown;
    /**
     * getLastBadHtml returns this unchanged. It is null until assigned.
     */
    String fetchStatusMessage;

    /**
     * The load intent's file name is a literal that must stay equal to getPlaylistFileName.
     */
    static PendingIntent createPlayIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31233_PlaylistManager.actionPrefix(),
                Podcast31233_PlaylistManager.createLoadIntent(context, "Podcast31233_playlist.json"));
    }

    /** Gives the dialog the family's six track info texts. */
    void updateTrackInfo() {
        // Reads the fields at call time, so all six must be assigned first. Unset fields reach the
        // dialog as null.
        setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoGenre, trackInfoComment, trackInfoPath);
    }

    @Override
    protected String getLastBadHtml() {
        return fetchStatusMessage;
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // A new callback per request, tied to this activity and the given item.
        return new Podcast31233$15(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31233$16(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31233$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31233$18(this);
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31233_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31233_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31233_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31233_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31233_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31233;
    }

    @Override
    protected String getPlaylistName() {
        return "Podcast31233/podcast_playlist_10";
    }

    @Override
    protected String getPlaylistFileName() {
        // Must match the literal in createPlayIntent.
        return "Podcast31233_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31233_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31233_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31233_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31233_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31233_PlaylistManager.actionPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status and the three checks below come from the manager with this activity as
        // context.
        return Podcast31233_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31233_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31233_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31233_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The playlist is kept through the manager's static setter and read back by
        // getCurrentPlaylist through the matching getter.
        Podcast31233_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31233_PlaylistManager.getCurrentPlaylist();
    }
}
