/*
 * Configures the shared track list activity for one series by returning its resource IDs, playlist
 * name, playlist file and cache file, and by forwarding status, loading flags and the current
 * playlist to Podcast31244_PlaylistManager. The base class calls these overrides and does the
 * work. The status comes from the manager's loadStatus. updateTrackInfo passes six values to
 * setTrackInfo, and the factories make helpers bound to this activity. The static createPlayIntent
 * builds a play PendingIntent from a Context alone.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31244. */
public class Podcast31244 extends PodcastListActivity {
    /** The track info dialog's texts, as this series' track info helpers fill them. */
    String trackComment;
    /**
     * Declared here but used by no method of this class.
     */
    boolean showTrackInfo;
    /** The live stream that last failed to give its status. */
    String failedUrl;

    /**
     * Static and needs only a Context; the file literal equals getPlaylistFileName's value and
     * must stay equal.
     */
    static PendingIntent createPlayIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31244_PlaylistManager.getActionPrefix(),
                Podcast31244_PlaylistManager.createLoadIntent(context, "Podcast31244_playlist.json"));
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31244_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31244_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31244_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31244_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31244_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31244;
    }

    @Override
    protected String getPlaylistName() {
        // Each of the three names is unique to this series among the files shown.
        return "Podcast31244/podcast_playlist_21";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31244_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31244_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31244_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31244_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31244_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31244_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // This manager's status method is loadStatus, called with this activity as the Context
        // each time.
        return Podcast31244_PlaylistManager.loadStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31244_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31244_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31244_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // Stored and read only through static manager calls with no instance.
        Podcast31244_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31244_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected String getLastBadHtml() {
        // Null until failedUrl is assigned.
        return failedUrl;
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // Each factory returns a new helper on every call, bound to the activity and, except the
        // error helper, to the item.
        return new Podcast31244$15(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31244$16(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31244$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31244$18(this);
    }

    /** Hands the track info fields to the dialog. */
    void updateTrackInfo() {
        // Six values by position; trackComment fills the fifth slot and trackDescription the
        // sixth.
        setTrackInfo(trackTitle, trackArtist, trackAlbum,
                trackYear, trackComment, trackDescription);
    }
}
