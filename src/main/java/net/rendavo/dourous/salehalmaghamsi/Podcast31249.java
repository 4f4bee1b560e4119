/*
 * Configures the base track-list activity for series Podcast31249 and forwards status, busy and
 * playlist queries to Podcast31249_PlaylistManager. Its only track info helper, updateTrackInfo,
 * copies the six info fields into the dialog. The four callback objects from the create* factories
 * each hold this activity, and the first three also hold the item.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31249. */
public class Podcast31249 extends PodcastListActivity {
    /** The track info dialog's texts as the helpers set them, in the dialog's order. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    boolean infoAvailable;

    /** The live stream that last failed to give its status. */
    String trackErrorMessage;

    /**
     * The action prefix comes from the manager's getPrefix, the same call getActionPrefix uses, so
     * the intent and the activity agree on it. The file name must stay equal to
     * getPlaylistFileName().
     */
    static PendingIntent createPlayIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31249_PlaylistManager.getPrefix(),
                Podcast31249_PlaylistManager.createLoadIntent(context, "Podcast31249_playlist.json"));
    }

    /** The dialog takes the texts above. */
    void updateTrackInfo() {
        // Order by position: title, artist, album, year, comment, url. The values are read at call
        // time, so set the fields first.
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoUrl);
    }

    @Override
    protected String getLastBadHtml() {
        // Returns trackErrorMessage as stored; null until assigned.
        return trackErrorMessage;
    }

    /**
     * A fresh callback per call, bound to this activity and the item; nothing is cached.
     */
    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        return new Podcast31249$15(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31249$16(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31249$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31249$18(this);
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31249_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31249_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31249_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31249_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31249_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31249;
    }

    /**
     * Series folder plus playlist name, separate from the bare file name below.
     */
    @Override
    protected String getPlaylistName() {
        return "Podcast31249/podcast_playlist_26";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31249_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31249_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31249_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31249_PlaylistManager.class;
    }

    /**
     * Shares the manager method used by createPlayIntent, so both build the same kind of load
     * intent.
     */
    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31249_PlaylistManager.createLoadIntent(context, filename);
    }

    /**
     * Maps the base class's getActionPrefix to the manager's getPrefix; this and createPlayIntent
     * must use the same source.
     */
    @Override
    protected String getActionPrefix() {
        return Podcast31249_PlaylistManager.getPrefix();
    }

    /**
     * Each query goes to the manager afresh; nothing is cached here.
     */
    @Override
    protected PlaylistStatus readStatus() {
        return Podcast31249_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31249_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31249_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31249_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Passed to a static manager method, so the playlist is held outside this activity instance.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast31249_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31249_PlaylistManager.getCurrentPlaylist();
    }
}
