/*
 * Robolectric tests that drive AudioService directly through onStartCommand and check its state,
 * its current track and the local broadcasts it sends. setUp gives the shadow MediaPlayer timings
 * for two track URLs, records every state and track broadcast in order, and builds a two-track
 * playlist. Each test calls startService, then send for each command, and moves the main looper's
 * clock forward with idleFor so that preparation, playback and completion happen. tearDown
 * destroys the service so the next test builds a new one.
 */
package net.rendavo.dourous.salehalmaghamsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * No server is started in this class, because the shadow MediaPlayer plays these URLs from the
     * MediaInfo registered in setUp. The port comes from the stub.media.port property, or 8765
     * when it is not set.
     */
    private static final String BASE = "http://localhost:" + StubMediaServer.defaultPort() + "/audio/";
    private static final String TRACK_1 = BASE + "lecture-1.ogg";
    private static final String TRACK_2 = BASE + "lecture-2.ogg";
    /**
     * Each track lasts 3000 ms of looper time and takes 100 ms to prepare. A wait of 2 *
     * PREPARE_MS (200 ms) covers one preparation.
     */
    private static final int DURATION_MS = 3000;
    private static final int PREPARE_MS = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every received broadcast in arrival order, and last() searches it from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // LocalBroadcastManager keeps its singleton in this static field. Clearing it means no
        // receiver from an earlier test stays registered, and the manager is rebuilt against this
        // test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Without this MediaInfo the shadow player has no timing for the URL. With it, the player
        // prepares in 100 ms and completes 3000 ms after it starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_1), new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_2), new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists it. Intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service gets this same Playlist object, so the tests can read playlist.state after
        // commands.
        playlist = new Playlist.PlaylistExpander("lectures", "Lectures").addTracks(
                new String[]{TRACK_1, TRACK_2}, new String[]{"One", "Two"}, new String[]{"", ""},
                new String[]{Playlist.TYPE_AUDIO, Playlist.TYPE_AUDIO}).build();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * The playlist and playerType are set before setActive(true). playerType is 2, the same value
     * send puts in EXTRA_PLAYER_TYPE and the state broadcast is expected to carry.
     */
    private void startService() {
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
        service.playerType = 2;
        service.setActive(true);
    }

    /**
     * A negative trackIndex adds no track or seek extras; pause, resume and stop use this.
     * Otherwise the command asks for that track from position 0. onStartCommand is called directly
     * with startId 1. The 200 ms idle lets the 100 ms preparation finish before the caller
     * asserts.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            intent.putExtra(AudioService.EXTRA_SEEK_TO, 0);
        }
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        service.onStartCommand(intent, 0, 1);
        idleFor(2 * PREPARE_MS);
    }

    /**
     * Runs every main-looper task due within the given time, including the shadow player's prepare
     * and completion callbacks.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A missing broadcast fails the test with its action name in the message rather than returning
     * null.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; --i) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void playStartsTheFirstTrackAndCompletionMovesToTheNext() {
        startService();
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(TRACK_1, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        Intent state = last(AudioService.BROADCAST_STATE_CHANGED);
        assertEquals("Playing", state.getStringExtra(AudioService.EXTRA_STATE));
        assertEquals(2, state.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        // The current item travels in the broadcast as a Parcelable and is read back as an
        // AudioItem.
        assertEquals(TRACK_1, ((AudioItem) state.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).uri);

        // The clock goes from 200 ms to 3400 ms. Track 1, prepared at 100 ms, ends at about 3100
        // ms, and track 2 is prepared by about 3200 ms, so it is playing now.
        idleFor(DURATION_MS + 2 * PREPARE_MS);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(TRACK_2, service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));

        // Repeat OFF: the end of the last track stops.
        idleFor(DURATION_MS + 2 * PREPARE_MS);
        // Another 3200 ms brings the clock to 6600 ms, past track 2's end at about 6200 ms.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));
    }

    @Test
    public void repeatOneTrackPlaysTheSameTrackAgain() {
        startService();
        // The repeat mode is set before play, so it applies to the first completion.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // After the 3200 ms wait, track 1 has ended and started again instead of moving on to
        // index 1.
        idleFor(DURATION_MS + 2 * PREPARE_MS);
        assertEquals(0, service.currentTrackIndex);
        assertEquals(TRACK_1, service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void pauseAndStopChangeTheState() {
        startService();
        send(service.getPlayAction(), 0);
        // Playback starts near 100 ms, so the position is about 1100 ms here, which makes the
        // pausedAt > 0 check meaningful.
        idleFor(1000);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist.state);
        assertEquals("Paused", last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));
        int pausedAt = service.getPosition();
        assertTrue(pausedAt > 0);

        // A play with no track index is expected to resume from the paused position, not restart,
        // hence the >= check.
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= pausedAt);

        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.isPrepared());
        assertEquals("Stopped", last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));
    }

    @Test
    public void aCachedTrackPlaysFromItsFile() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.selectCache("audio_service_test.dat");
        // An empty file is enough, because the shadow player gets this path's timing from
        // MediaInfo and never reads the file.
        File file = new File(app.getCacheDir(), "lecture-1.ogg");
        new FileOutputStream(file).close();
        AudioCacheMap map = AudioCacheService.findCacheMap("audio_service_test.dat");
        map.setFilePath(TRACK_1, file.getPath());
        map.setStatus(TRACK_1, CacheItem.CacheState.DOWNLOADED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS));
        Intent bind = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
        // Makes a bindService call with an equal intent connect to the cache service's binder.
        // Without it, AudioService could not reach the cache and would not find the downloaded
        // entry.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bind));
        try {
            startService();
            send(service.getPlayAction(), 0);
            assertTrue(service.isPlaying());
            // The DOWNLOADED entry with a file path is expected to switch the service from
            // streaming to local playback.
            assertTrue(service.isLocalPlayback());
            assertFalse(service.isStreaming());
        }
        finally {
            // Runs even when an assertion fails, so the map holding the downloaded entry does not
            // stay registered under this name for later tests.
            AudioCacheService.registerCacheMap("audio_service_test.dat", null);
        }
    }
}
