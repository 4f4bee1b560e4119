/*
 * Configures the shared list activity for one series. Its getters answer the base class with
 * resource ids, file names and classes. Its playlist state calls forward to static methods on
 * Podcast31229_PlaylistManager, which are named getIntentPrefix and getStatus here. The four
 * create methods each return a fresh object bound to this activity. The static helpers, which take
 * the activity as an argument, open the track info dialog, end the pending fetch, push the six
 * fields and reset the dialog's scroll.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The track list of the series Podcast31229. */
public class Podcast31229 extends PodcastListActivity {
    // Written by Podcast31229$15 to $18: the track info dialog's six texts, whether it is shown, and
    // the live stream that last failed to give its status.
    String trackUrl;
    /**
     * applyTrackFields passes trackUrl as the first setTrackInfo argument, then trackTitle,
     * trackArtist, trackAlbum, trackComment and trackDescription. Each dialog slot gets the field
     * at that position, whatever its name.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackDescription;
    boolean editingTrack;
    /**
     * getLastBadHtml returns this as it stands. It is null until assigned.
     */
    String fetchErrorMessage;

    /**
     * The load intent's file name is a literal that must match getPlaylistFileName. Otherwise the
     * pending intent loads a file the list itself does not use.
     */
    static PendingIntent createPendingIntent(Context context, Playlist source, int track, String title, int requestCode) {
        return buildPlayPendingIntent(context, source, track, title, requestCode,
                Podcast31229_PlaylistManager.getIntentPrefix(),
                Podcast31229_PlaylistManager.createLoadIntent(context, "Podcast31229_playlist.json"));
    }

    /** Opens the track info dialog with the metadata fetched for the item. */
    static void onTrackMetadataLoaded(Podcast31229 activity, AudioItem item, TrackMetadata metadata) {
        // Static and taking the activity explicitly, so a holder of just a reference can open the
        // inherited dialog.
        activity.showTrackInfoDialog(item, metadata);
    }

    /** The track info fetch is over. */
    static void stopTrackInfoLookup(Podcast31229 activity) {
        activity.clearPendingTrackInfo();
    }

    /** Gives the dialog the family's six track info texts. */
    static void applyTrackFields(Podcast31229 activity) {
        // Reads the fields at call time, so they must all be set before this runs. Fields left
        // unset reach the dialog as null.
        activity.setTrackInfo(activity.trackUrl, activity.trackTitle, activity.trackArtist,
                activity.trackAlbum, activity.trackComment, activity.trackDescription);
    }

    /** The track info dialog opens at its top. */
    static void updateTrackDialog(Podcast31229 activity) {
        // Delegates to the inherited resetTrackInfoScroll. Calling it before the dialog is shown
        // makes the dialog open at its top.
        activity.resetTrackInfoScroll();
    }

    @Override
    protected String getLastBadHtml() {
        return fetchErrorMessage;
    }

    @Override
    protected Fetcher.LoadCallback createMetadataCallback(AudioItem item) {
        // A new callback per request, holding this activity and the given item. Two requests never
        // share state through it.
        return new Podcast31229$15(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Podcast31229$16(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Podcast31229$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Podcast31229$18(this);
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast31229_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Podcast31229_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Podcast31229_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Podcast31229_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Podcast31229_track_types;
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.podcast_list_row_podcast31229;
    }

    @Override
    protected String getPlaylistName() {
        return "Podcast31229/podcast_playlist_6";
    }

    @Override
    protected String getPlaylistFileName() {
        // Must equal the literal used in createPendingIntent.
        return "Podcast31229_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Podcast31229_cache.dat";
    }

    @Override
    protected Class<?> getEpisodeClass() {
        return Podcast31229_Episode.class;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Podcast31229_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast31229_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast31229_PlaylistManager.getIntentPrefix();
    }

    @Override
    protected PlaylistStatus readStatus() {
        // The status comes from the manager's getStatus with this activity as context. The three
        // checks below follow the same pattern.
        return Podcast31229_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast31229_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast31229_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast31229_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The playlist is kept through the manager's static setter, not on this instance.
        // getCurrentPlaylist reads it back through the matching getter.
        Podcast31229_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast31229_PlaylistManager.getLoadedPlaylist();
    }
}
