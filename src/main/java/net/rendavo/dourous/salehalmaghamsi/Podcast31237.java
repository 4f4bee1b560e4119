/*
 * Configures the shared track list activity for one series by returning its resource IDs, playlist
 * name, playlist file and cache file, and by forwarding status, loading flags and the current
 * playlist to Podcast31237_PlaylistManager. The base class calls these hooks and decides what to
 * do with them. Four instance methods give the track info helpers one named entry each into
 * inherited steps. The factories create named helper classes bound to this activity, the fallback
 * being Podcast31237ShowTrackInfoTask, which fills the info fields, calls these entries and shows
 * the dialog.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31237. */
public class Podcast31237 extends PodcastListActivity {
    /** The track info dialog's texts, as this series' helpers fill them. */
    String infoFileName;
    /**
     * With infoFileName, the six texts refreshTrackInfo passes to setTrackInfo, in declaration
     * order.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoUrl;
    /**
     * Podcast31237ShowTrackInfoTask sets this to true right before it shows dialog 2.
     */
    boolean infoDialogShown;
    /** The live stream that last failed to give its status. */
    String infoId3Hex;

    /**
     * Static and needs only a Context; the file literal equals getPlaylistFileName's value and
     * must stay equal to it.
     */
    static PendingIntent createPlayIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31237_PlaylistManager.getActionPrefix(),
                Podcast31237_PlaylistManager.createLoadIntent(context, "Podcast31237_playlist.json"));
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31237_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31237_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31237_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31237_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31237_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31237;
    }

    @Override
    protected String getPlaylistName() {
        return "Podcast31237/podcast_playlist_14";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31237_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31237_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31237_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31237_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31237_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31237_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status is read from the manager on each call, with this activity as the Context.
        return Podcast31237_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31237_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31237_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31237_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // Stored and read through static manager calls with no instance, so it is not a field of
        // this activity.
        Podcast31237_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31237_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Podcast31237ShowTrackInfoTask calls clearTrackInfo, then stopLoadingTrackInfo, then
     * refreshTrackInfo once it has written the fields.
     */
    void onTrackMetadataLoaded(AudioItem item, TrackMetadata metadata) {
        showTrackInfoDialog(item, metadata);
    }

    void clearTrackInfo() {
        clearPendingTrackInfo();
    }

    void refreshTrackInfo() {
        // Passes file name, title, artist, album, comment and URL by position, so the fields must
        // be set before this call.
        setTrackInfo(infoFileName, infoTitle, infoArtist, infoAlbum, infoComment, infoUrl);
    }

    void stopLoadingTrackInfo() {
        // Its only effect is resetTrackInfoScroll.
        resetTrackInfoScroll();
    }

    @Override
    protected String getLastBadHtml() {
        // Returns infoId3Hex, which is null until assigned.
        return infoId3Hex;
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        return new InfoLoadCallback(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new ShowTrackInfoListener(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        // A new task each call; it fills only file name and URL and leaves the four tag texts
        // empty.
        return new Podcast31237ShowTrackInfoTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new UnableToGetInfoTask(this);
    }
}
