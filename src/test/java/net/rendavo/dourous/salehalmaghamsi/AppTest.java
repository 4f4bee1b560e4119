/*
 * End-to-end Robolectric tests that drive the app's screens through AppHost, with a
 * StubMediaServer on the default port serving the feeds and audio. The server is shared by the
 * whole class, and tests that stop it restart it in finally so later tests can still reach it.
 * Each test gets a fresh AppHost and closes it afterwards. The helpers build on each other:
 * loadedList waits until the Podcast31235 list shows three rows and reports SAVED, and openEpisode
 * clicks one of those rows through to its episode screen.
 */
package net.rendavo.dourous.salehalmaghamsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The app from its start, with the series' web host stood in for by the stub media server. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Static because it is started once for the class and replaced by tests that stop it.
     */
    private static StubMediaServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubMediaServer.start(StubMediaServer.defaultPort(), StubMediaServer.mediaDir());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private AppHost host;

    @Before
    public void setUp() {
        // A new host per test resets the broadcast and service state left by the previous test.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Destroys this test's screens so their receivers do not see broadcasts from later tests.
        host.close();
    }

    /** The start command: prints what the launcher screen shows, then plays its first track. */
    @Test
    public void launcherShowsTheFirstSeriesAndPlaysItsTrack() {
        Activity screen = host.launch();
        assertEquals(Podcast31223.class, screen.getClass());
        // The launcher list fills asynchronously, and the stub feed for this series yields two
        // rows.
        assertTrue(host.runUntil(() -> AppHost.rows(screen) == 2, 10000));
        // The list must be laid out before its rows can be read or clicked.
        RecyclerView list = AppHost.list(screen);
        // The printed lines are only for reading the screen in the test log; the assertions alone
        // decide the result.
        System.out.println("SCREEN " + screen.getTitle());
        for (int i = 0; i < list.getChildCount(); ++i) {
            android.view.View row = list.getChildAt(i);
            System.out.println("ROW " + ((TextView) row.findViewById(R.id.row_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.row_date)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.row_cache_state)).getText());
        }
        assertEquals("Lecture 1", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // The row click only requests the episode screen; followStartedActivity is what starts it.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity episode = host.followStartedActivity(screen);
        assertEquals(Podcast31223_Episode.class, episode.getClass());
        episode.findViewById(R.id.play).performClick();
        // The same cached instance that the play click reached through AppHost.
        AudioService player = host.service(AudioService.class.getName());
        assertTrue(host.runUntil(() -> player.isPlaying(), 10000));
        System.out.println("PLAYING " + player.getNowPlayingText());
        // The played item's URI must be the stub server's path for the first lecture.
        assertEquals("http://localhost:" + StubMediaServer.defaultPort() + "/audio/lecture-1.ogg", player.getCurrentItem().uri);
    }

    private static Activity podcast31235(AppHost host) {
        return host.start(new Intent(host.app, Podcast31235.class));
    }

    private static Activity loadedList(AppHost host) {
        Activity screen = podcast31235(host);
        // Waits for both the three rows and the SAVED status, so the caller can rely on the list
        // having been saved.
        assertTrue(host.runUntil(() -> AppHost.rows(screen) == 3
                && Podcast31235_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED, 10000));
        return screen;
    }

    @Test
    public void savedListLoadsFromItsFileAndRefreshExpandsAgain() throws Exception {
        loadedList(host);
        // With the server down, this second screen can only get its rows from the saved file.
        server.stop();
        try {
            Activity second = podcast31235(host);
            assertTrue(host.runUntil(() -> AppHost.rows(second) == 3, 10000));
        } finally {
            // Restarted in finally, so a failed assertion does not leave later tests without a
            // server.
            server = StubMediaServer.start(StubMediaServer.defaultPort(), StubMediaServer.mediaDir());
        }
        Activity third = podcast31235(host);
        assertTrue(host.runUntil(() -> AppHost.rows(third) == 3, 10000));
        File saved = new File(host.app.getFilesDir(), "Podcast31235_playlist.json");
        // The file is deleted only after SAVED, so the exists check below can pass only through
        // the refresh's own save.
        assertTrue(host.runUntil(() -> Podcast31235_PlaylistManager.readStatus(third) == PlaylistStatus.SAVED, 10000));
        assertTrue(saved.delete());
        // The refresh has to fetch the feed again and write a new playlist file.
        shadowOf(third).clickMenuItem(R.id.refresh);
        assertTrue(host.runUntil(() -> saved.exists() && AppHost.rows(third) == 3, 10000));
    }

    @Test
    public void unreachableFeedEndsInErrorExpanding() throws Exception {
        server.stop();
        try {
            Activity screen = podcast31235(host);
            // When the feed cannot be fetched, the status ends in ERROR_EXPANDING and the list
            // stays empty.
            assertTrue(host.runUntil(() -> Podcast31235_PlaylistManager.readStatus(screen) == PlaylistStatus.ERROR_EXPANDING, 10000));
            assertEquals(0, AppHost.rows(screen));
        } finally {
            server = StubMediaServer.start(StubMediaServer.defaultPort(), StubMediaServer.mediaDir());
        }
    }

    private static Activity openEpisode(AppHost host, int row) {
        Activity screen = loadedList(host);
        // Rows are 0-based adapter positions, and the list must be laid out for the view holder to
        // exist.
        AppHost.list(screen).findViewHolderForAdapterPosition(row).itemView.performClick();
        Activity episode = host.followStartedActivity(screen);
        assertEquals(Podcast31235_Episode.class, episode.getClass());
        return episode;
    }

    @Test
    public void rowOpensItsEpisodeWhosePlayButtonPlaysIt() {
        Activity episode = openEpisode(host, 1);
        // Read from the current playlist, so the expected title and URI match what the row showed.
        AudioItem item = Podcast31235_PlaylistManager.getCurrentPlaylist().getItem(1);
        assertEquals(item.title, ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        episode.findViewById(R.id.play).performClick();
        AudioService player = host.service(AudioService.class.getName());
        assertTrue(host.runUntil(() -> player.isPlaying() && item.uri.equals(player.getCurrentItem().uri), 10000));
        // With default settings, play streams the track instead of downloading it first.
        assertTrue(player.isStreaming());
    }

    @Test
    public void anEpisodeKeepsItsTrackWhenAnotherSeriesMovesOn() {
        // The first series starts playing its first track before a second series' episode is
        // opened.
        Activity first = host.launch();
        assertTrue(host.runUntil(() -> AppHost.rows(first) == 2, 10000));
        AppHost.list(first).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.followStartedActivity(first).findViewById(R.id.play).performClick();
        AudioService player = host.service(AudioService.class.getName());
        assertTrue(host.runUntil(() -> player.isPlaying(), 10000));
        Activity episode = openEpisode(host, 0);
        String title = ((TextView) episode.findViewById(R.id.title_text)).getText().toString();
        // The next action is sent as a start command, which AppHost delivers on its next run.
        host.app.startService(new Intent(player.getNextAction(), null, host.app, AudioService.class));
        // Index 1 is the track after the first series' opening track.
        assertTrue(host.runUntil(() -> player.currentTrackIndex == 1 && player.isPlaying(), 10000));
        // The open episode screen keeps its own title rather than following the now-playing track.
        assertEquals(title, ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void downloadModeDownloadsTheTrackThenPlaysTheCachedFile() {
        // commit rather than apply, so the mode is stored before the episode screen reads it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        Activity episode = openEpisode(host, 0);
        AudioItem item = Podcast31235_PlaylistManager.getCurrentPlaylist().getItem(0);
        AudioService player = host.service(AudioService.class.getName());
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        episode.findViewById(R.id.play).performClick();
        // Waits up to 15 s for the download, because the first click in this mode only caches the
        // file.
        assertTrue(host.runUntil(() -> cache.isAvailable(item.uri), 15000));
        assertTrue(new File(cache.getFilePath(item.uri)).length() > 0);
        // In download mode the first click does not start playback.
        assertFalse(player.isPlaying());
        // A second click, with the file now cached, plays it.
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> player.isPlaying() && item.uri.equals(player.getCurrentItem().uri), 10000));
        // Playback uses the local cached file rather than the stream.
        assertTrue(player.isLocalPlayback());
    }

    @Test
    public void repeatButtonStepsFromOneTrackToAllTracks() {
        Activity screen = host.launch();
        assertTrue(host.runUntil(() -> AppHost.rows(screen) == 2, 10000));
        // Two clicks step the repeat mode twice, and the toast after the second one names
        // repeat-all.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerOpensTheChosenSeries() {
        Activity screen = host.launch();
        // android.R.id.home is the action bar's home button, which opens the drawer on this
        // screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Runs the drawer's posted work so that isDrawerOpen reflects the click.
        host.run();
        assertTrue(((DrawerLayout) screen.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        ListView drawer = (ListView) screen.findViewById(R.id.drawer_list);
        // Stays -1 if no entry matches; if the label repeats, the last match wins.
        int position = -1;
        for (int i = 0; i < drawer.getCount(); ++i) {
            if ("Series 13".equals(drawer.getItemAtPosition(i))) {
                position = i;
            }
        }
        // The view is null, and the position is also passed as the item id.
        drawer.performItemClick(null, position, position);
        Activity chosen = host.followStartedActivity(screen);
        // The drawer's Series 13 entry leads to Podcast31235.
        assertEquals(Podcast31235.class, chosen.getClass());
    }
}
