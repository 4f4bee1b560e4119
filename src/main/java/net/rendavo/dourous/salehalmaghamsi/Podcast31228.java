/*
 * Binds the shared list activity to one series by answering each of its hooks with a resource id,
 * a file name or a class. All playlist state goes through static calls on
 * Podcast31228_PlaylistManager with this activity as context, and this class keeps no copy of it.
 * Track info arrives through the four objects made by the create methods. These objects fill the
 * info fields and failedUrl. The static helpers then let them open the dialog, clear the pending
 * fetch, push the fields and reset the scroll.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31228. */
public class Podcast31228 extends PodcastListActivity {
    /** The track info dialog's texts, as this series' track info helpers fill them. */
    String infoTitle;
    /**
     * updateTrackInfo passes these fields to setTrackInfo in the order title, artist, album, year,
     * comment, description. They must be filled before that call, because it reads them as they
     * are at that moment.
     */
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoReady;
    /** The live stream that last failed to give its status. */
    String failedUrl;

    /**
     * Static, so a play intent can be built without an activity instance. The load intent names
     * the file as a literal instead of calling getPlaylistFileName, so a rename must change both
     * places or the intent will load a different file.
     */
    static PendingIntent getDownloadAutoplayCompleteIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31228_PlaylistManager.getActionPrefix(),
                Podcast31228_PlaylistManager.buildLoadIntent(context, "Podcast31228_playlist.json"));
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31228_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31228_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31228_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31228_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31228_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31228;
    }

    @Override
    protected String getPlaylistName() {
        // This playlist name is separate from the playlist and cache file names below. Each value
        // is handed to the base class on its own.
        return "Podcast31228/podcast_playlist_5";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Podcast31228_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31228_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31228_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31228_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31228_PlaylistManager.buildLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31228_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status and the three expanding checks are all asked of the manager with this
        // activity as context. They reflect whatever the manager holds, not fields of this class.
        return Podcast31228_PlaylistManager.getStoredStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31228_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31228_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31228_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The playlist is stored through the manager's static setter and read back through its
        // static getter. It does not live on this activity instance.
        Podcast31228_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31228_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected String getLastBadHtml() {
        // Hands the base class failedUrl as the track info callbacks last stored it. It is null
        // until something assigns it.
        return failedUrl;
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // Each call makes a new object bound to this activity and the given item. A reply
        // therefore stays tied to the item it was requested for.
        return new Podcast31228$15(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31228$16(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31228$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31228$18(this);
    }

    /** Shows the track info dialog with the fetched metadata. */
    static void showTrackMetadata(Podcast31228 podcast, AudioItem item, TrackMetadata metadata) {
        // Takes the activity as an argument, so code holding only a reference can reach the
        // inherited showTrackInfoDialog.
        podcast.showTrackInfoDialog(item, metadata);
    }

    /** The fetch is over: nothing is pending any more. */
    void clearTrackInfo() {
        clearPendingTrackInfo();
    }

    /** Hands the track info fields to the dialog. */
    static void updateTrackInfo(Podcast31228 podcast) {
        // The argument order fixes which dialog slot each field fills. Swapping two arguments
        // swaps the texts shown.
        podcast.setTrackInfo(podcast.infoTitle, podcast.infoArtist, podcast.infoAlbum,
                podcast.infoYear, podcast.infoComment, podcast.infoDescription);
    }

    /** The dialog opens at its top. */
    void updateControls() {
        resetTrackInfoScroll();
    }
}
