/*
 * Parameterized Robolectric test that runs once for each PodcastNNNNN class compiled into the
 * build. The whole app is driven through AppHost, starting from the launcher screen. The expected
 * number of list rows is worked out independently: from the item elements of the series' RSS file
 * in the stub media folder, or from the length of its track-files array when there is no such
 * file. Every family shares one stub server on the default port, so the server is started and
 * stopped around the class. The host is always closed, even after a failure.
 */
package net.rendavo.dourous.salehalmaghamsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Each series in the build, from the app's start: the drawer opens its list, the list shows its
 * feed's episodes, a row opens the episode and its play button plays it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FamiliesTest {
    /**
     * Ends with a dot so that class names can be built by appending "Podcast" and the number.
     */
    private static final String PACKAGE = "net.rendavo.dourous.salehalmaghamsi.";
    private static StubMediaServer server;

    /**
     * The #-number format keeps the family number free of grouping separators in test names, e.g.
     * Podcast31235, not Podcast31,235.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0,number,#}")
    public static Collection<Object[]> families() {
        List<Object[]> families = new ArrayList<Object[]>();
        // Every number in the range is probed with Class.forName, and numbers with no class are
        // skipped. The parameter list is therefore exactly the series that were compiled.
        for (int family = 31223; family <= 31251; ++family) {
            try {
                Class.forName(PACKAGE + "Podcast" + family);
                families.add(new Object[] {family});
            } catch (ClassNotFoundException e) {
                // not in the build
            }
        }
        return families;
    }

    private final int family;

    public FamiliesTest(int family) {
        this.family = family;
    }

    /**
     * The parameterized runner runs this for the class and again for each family in its sandbox:
     * the first start gets the port, and the later ones use that server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        try {
            server = StubMediaServer.start(StubMediaServer.defaultPort(), StubMediaServer.mediaDir());
        } catch (BindException e) {
            // A BindException means the port is already taken, and the run carries on against
            // whatever holds it. With server left null, stopServer only stops a server that this
            // run started.
            server = null;
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The episodes (items with an enclosure) of the family's feed on the stub server, or its tracks. */
    private int feedEpisodes() throws Exception {
        File feed = new File(StubMediaServer.mediaDir(), "Podcast" + family + ".xml");
        if (!feed.exists()) {
            // a series of direct tracks lists its arrays' tracks
            Context context = RuntimeEnvironment.getApplication();
            // The resource is looked up by name. If no such array exists, getIdentifier returns 0,
            // and getStringArray then throws Resources.NotFoundException.
            return context.getResources().getStringArray(context.getResources().getIdentifier(
                    "Podcast" + family + "_track_files", "array", context.getPackageName())).length;
        }
        NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(feed)
                .getElementsByTagName("item");
        int count = 0;
        for (int i = 0; i < items.getLength(); ++i) {
            // Items without an enclosure are not counted. For example, a feed with 4 items of
            // which 3 have an enclosure gives 3.
            if (((Element) items.item(i)).getElementsByTagName("enclosure").getLength() > 0) {
                ++count;
            }
        }
        return count;
    }

    /** Opens the drawer on the given screen and chooses the entry with this title. */
    private static Activity chooseInDrawer(AppHost host, Activity screen, String title) {
        // The home item is clicked and host.run() is called before the drawer list is read.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        host.run();
        ListView drawer = (ListView) screen.findViewById(R.id.drawer_list);
        int position = -1;
        // The loop does not break, so if two entries share a title the last one is chosen.
        for (int i = 0; i < drawer.getCount(); ++i) {
            if (title.equals(String.valueOf(drawer.getItemAtPosition(i)))) {
                position = i;
            }
        }
        assertTrue("no drawer entry " + title, position != -1);
        // The click is made with a null view, and the position doubles as the row id.
        drawer.performItemClick(null, position, position);
        return host.followStartedActivity(screen);
    }

    @Test
    public void drawerOpensTheSeriesWhoseEpisodePlays() throws Exception {
        AppHost host = new AppHost();
        try {
            drawerOpensTheSeriesWhoseEpisodePlays(host);
        } finally {
            host.close();
        }
    }

    private void drawerOpensTheSeriesWhoseEpisodePlays(AppHost host) throws Exception {
        Activity launcher = host.launch();
        assertEquals(Podcast31223.class, launcher.getClass());

        // The title number is the family minus 31222. For example, 31235 gives "Series 13", and
        // 31223 gives "Series 1".
        Activity screen = chooseInDrawer(host, launcher, "Series " + (family - 31222));
        assertNotNull(screen);
        assertEquals(PACKAGE + "Podcast" + family, screen.getClass().getName());

        final int episodes = feedEpisodes();
        assertTrue(episodes > 0);
        // The row count must equal the episode count exactly, within a limit of 10000.
        assertTrue(host.runUntil(() -> AppHost.rows(screen) == episodes, 10000));

        RecyclerView list = AppHost.list(screen);
        // The first row's item is kept before the click, so that its URI can later be compared
        // with what the player is playing.
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity episode = host.followStartedActivity(screen);
        assertNotNull(episode);
        assertEquals(PACKAGE + "Podcast" + family + "_Episode", episode.getClass().getName());

        episode.findViewById(R.id.play).performClick();
        AudioService player = host.service(AudioService.class.getName());
        assertTrue(host.runUntil(() -> player.isPlaying() && item.uri.equals(player.getCurrentItem().uri), 10000));
    }
}
