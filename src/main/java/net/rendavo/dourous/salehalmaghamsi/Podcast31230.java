/*
 * Configures the shared list activity for one series. Playlist state is reached through static
 * calls on Podcast31230_PlaylistManager. A metadata fetch uses Podcast31230TrackLoadCallback,
 * which records the message for status codes -1 and -3 in trackErrorMessage. Track info uses
 * Podcast31230TrackInfoCallback, which fills the six info fields and then calls updateTrackInfo.
 * That callback also sets infoAvailable and shows the dialog.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31230. */
public class Podcast31230 extends PodcastListActivity {
    // Written by Podcast31230TrackLoadCallback, Podcast31230TrackInfoCallback, TrackInfoRefresh and
    // TrackInfoFailure: the track info dialog's six texts, whether it is shown, and the live stream
    // that last failed to give its status.
    String infoTitle;
    /**
     * updateTrackInfo hands these to setTrackInfo in the order title, artist, album, year,
     * comment, description.
     */
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Becomes true once Podcast31230TrackInfoCallback has pushed the fields. Nothing in this class
     * sets it back to false.
     */
    boolean infoAvailable;
    /**
     * Assigned only for status codes -1 and -3. Any other code leaves the previous message in
     * place.
     */
    String trackErrorMessage;

    /**
     * The literal file name must match getPlaylistFileName, or the pending intent loads a
     * different playlist.
     */
    static PendingIntent createPlayIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31230_PlaylistManager.getActionPrefix(),
                Podcast31230_PlaylistManager.createLoadIntent(context, "Podcast31230_playlist.json"));
    }

    /** Gives the dialog the family's six track info texts. */
    void updateTrackInfo() {
        // Reads all six fields at call time. Podcast31230TrackInfoCallback assigns every one of
        // them before calling this, even when its reply is null.
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    @Override
    protected String getLastBadHtml() {
        // Returns the last message stored by Podcast31230TrackLoadCallback. It is null until that
        // happens.
        return trackErrorMessage;
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // A fresh callback per request, so each reply opens the dialog for the item it was created
        // with.
        return new Podcast31230TrackLoadCallback(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31230TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        // A new object per call, bound to this activity and the given item.
        return new TrackInfoRefresh(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new TrackInfoFailure(this);
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31230_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31230_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31230_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31230_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31230_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31230;
    }

    @Override
    protected String getPlaylistName() {
        return "Podcast31230/podcast_playlist_7";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31230_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31230_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31230_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31230_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31230_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31230_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status and the checks below are taken from the manager with this activity as
        // context.
        return Podcast31230_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31230_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31230_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31230_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The playlist is stored and read through the manager's static setCurrentPlaylist and
        // getCurrentPlaylist, not on this instance.
        Podcast31230_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31230_PlaylistManager.getCurrentPlaylist();
    }
}
