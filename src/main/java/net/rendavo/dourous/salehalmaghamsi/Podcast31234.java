/*
 * Configures the shared track list activity for one series: it returns this series' title, track
 * arrays, row layout, playlist name, playlist file and cache file, and forwards status, loading
 * flags and the current playlist to static methods of Podcast31234_PlaylistManager. The base class
 * calls these hooks and makes every decision, so this class only chooses values. Track info texts
 * are kept in the info fields and passed on by updateTrackInfo. The four factory methods give the
 * base class new helpers bound to this activity. The static createPlayIntent builds a play
 * PendingIntent for this series from a Context alone.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31234. */
public class Podcast31234 extends PodcastListActivity {
    /** The track info dialog's texts, as this series' helpers fill them. */
    String infoFileName;
    /**
     * Together with infoFileName, these six strings go to setTrackInfo from updateTrackInfo, and a
     * field never assigned is passed as null.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoUrl;
    /** The live stream that last failed to give its status. */
    String errorMessage;

    /**
     * Static, so it needs only a Context and no running activity. The playlist file literal equals
     * getPlaylistFileName's value; keep the two equal so the load intent and the list refer to the
     * same file.
     */
    static PendingIntent createPlayIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31234_PlaylistManager.getActionPrefix(),
                Podcast31234_PlaylistManager.createLoadIntent(context, "Podcast31234_playlist.json"));
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31234_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31234_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31234_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31234_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31234_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31234;
    }

    @Override
    protected String getPlaylistName() {
        // Each series returns its own playlist name, playlist file and cache file, so no two
        // series in this package write to the same file.
        return "Podcast31234/podcast_playlist_11";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31234_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31234_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31234_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31234_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31234_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31234_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // Status and the three flags below come from the manager each time, with this activity as
        // the Context; this class caches none of them.
        return Podcast31234_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31234_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31234_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31234_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The current playlist is stored and read only through static manager calls with no
        // instance, never through a field of this activity.
        Podcast31234_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31234_PlaylistManager.getCurrentPlaylist();
    }

    void updateTrackInfo() {
        // The fields are passed in this order: file name, title, artist, album, comment, URL;
        // setTrackInfo receives them positionally, so swapping two fields swaps them in the
        // dialog.
        setTrackInfo(infoFileName, infoTitle, infoArtist, infoAlbum, infoComment, infoUrl);
    }

    @Override
    protected String getLastBadHtml() {
        // Returns errorMessage as it stands, which is null until something assigns it.
        return errorMessage;
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // Each of the four factories makes a new helper on every call, bound to this activity and,
        // except for the error helper, to the given item.
        return new Podcast31234$15(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31234$16(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31234$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31234$18(this);
    }
}
