/*
 * Binds the generic podcast list screen to one series. The overrides return this series' string
 * and array resources, row layout, playlist and cache file names, and episode and manager classes.
 * Every playlist state query, and the current playlist itself, is delegated to static methods of
 * Podcast31223_PlaylistManager, so the screen and that manager read the same playlist. The static
 * helper builds a pending play intent without needing an activity instance.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31223. */
public class Podcast31223 extends PodcastListActivity {
    /**
     * Uses the same playlist file name as getPlaylistFileName, so an intent built here loads the
     * file this screen reads.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31223_PlaylistManager.actionPrefix(),
                Podcast31223_PlaylistManager.buildLoadIntent(context, "Podcast31223_playlist.json"));
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31223_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31223_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31223_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31223_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31223_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31223;
    }

    @Override
    protected String getPlaylistName() {
        // Playlist name has the form series/podcast_playlist_N, with index 0 for this series.
        return "Podcast31223/podcast_playlist_0";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31223_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31223_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31223_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31223_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31223_PlaylistManager.buildLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31223_PlaylistManager.actionPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // Reads the manager's saved status, using this activity as the Context.
        return Podcast31223_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31223_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31223_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31223_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // Kept by the manager rather than by this activity; getCurrentPlaylist reads it back from
        // there.
        Podcast31223_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31223_PlaylistManager.getCurrentPlaylist();
    }
}
