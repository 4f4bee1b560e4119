/*
 * Tests how Playlist is built, both from resource arrays and from RSS feeds fetched from the stub
 * server. They also cover saving a playlist to a JSON file and loading it back, and how next()
 * moves the index under each repeat mode. The server is started once for the class on the default
 * port. Unlike FamiliesTest, a port that is already taken makes startServer throw, so the class
 * fails.
 */
package net.rendavo.dourous.salehalmaghamsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static StubMediaServer server;
    /**
     * Built from the same defaultPort as the server, so it always points at the server started
     * below.
     */
    private static final String HOST = "http://localhost:" + StubMediaServer.defaultPort();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubMediaServer.start(StubMediaServer.defaultPort(), StubMediaServer.mediaDir());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Builds a one-track playlist with id "id" and title "Series". A feed type is expanded into
     * the feed's episodes, and build() may return null, which the failure test checks.
     */
    private static Playlist expand(String file, String type) {
        return new Playlist.PlaylistExpander("id", "Series")
                .addTracks(new String[] {file}, new String[] {"t"}, new String[] {"d"}, new String[] {type}).build();
    }

    @Test
    public void playlistFromArraysKeepsTitlesFilesAndOrder() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(Playlist.isExpandable(context, R.array.Podcast31223_track_types, R.array.Podcast31223_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast31235_track_types, R.array.Podcast31235_track_files));
        Playlist playlist = new Playlist.PlaylistExpander(context).addTracks(context, R.array.Podcast31223_track_files,
                R.array.Podcast31223_track_titles, R.array.Podcast31223_track_descriptions, R.array.Podcast31223_track_types).build();
        assertEquals(2, playlist.size());
        assertEquals("Lecture 1", playlist.getItem(0).title);
        // The URLs in the resource arrays are fixed, so this expects them to match HOST. A
        // different stub.media.port would make the check fail.
        assertEquals(HOST + "/audio/lecture-2.ogg", playlist.getItem(1).uri);
        assertTrue(playlist.getItem(1).isDownloadable());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void feedExpandsIntoItsEpisodes() {
        // The stub feed Podcast31235.xml is expected to yield three episodes, each with a date
        // that DateParser can read.
        Playlist playlist = expand(HOST + "/Podcast31235.xml", Playlist.TYPE_FEED);
        assertEquals(3, playlist.size());
        assertEquals("Series 13, lesson 1", playlist.getItem(0).title);
        assertTrue(playlist.getItem(0).uri.startsWith(HOST + "/audio/lecture-"));
        assertTrue(DateParser.parse(playlist.getItem(0).date) != null);
        assertEquals("id", playlist.id);
    }

    @Test
    public void unreachableOrMalformedFeedGivesNoPlaylist() {
        // The three cases are nothing listening on port 1, an HTML page instead of a feed, and a
        // 404 from the stub. Each is expected to give null rather than throw.
        assertNull(expand("http://localhost:1/Podcast31235.xml", Playlist.TYPE_FEED));
        assertNull(expand(HOST + "/not-audio.html", Playlist.TYPE_FEED));
        assertNull(expand(HOST + "/missing.xml", Playlist.TYPE_FEED));
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimestamp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = expand(HOST + "/Podcast31235.xml", Playlist.TYPE_FEED);
        // The time is taken before save so that the loaded timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(playlist.getItem(2).date, loaded.getItem(2).date);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        try {
            new Playlist.PlaylistLoader().load(context, "absent.json");
            throw new AssertionError("a missing playlist file must throw");
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
    }

    @Test
    public void nextFollowsTheRepeatMode() {
        Playlist playlist = expand(HOST + "/Podcast31235.xml", Playlist.TYPE_FEED);
        // Index 2 is the last of the three episodes. With the default repeat mode, next reports
        // false. With ONE_TRACK it stays on 2, and with ALL_TRACKS it wraps to 0.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(null));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(null));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(null));
        assertEquals(0, playlist.getCurrentIndex());
    }
}
