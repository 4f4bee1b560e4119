package net.rendavo.dourous.salehalmaghamsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The app from its start, with the series' web host stood in for by the stub media server. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static StubMediaServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubMediaServer.start(StubMediaServer.defaultPort(), StubMediaServer.mediaDir());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The start command: prints what the launcher screen shows. */
    @Test
    public void launcherShowsTheFirstSeriesEpisodes() {
        AppHost host = new AppHost();
        Activity screen = host.launch();
        assertEquals(Podcast31235.class, screen.getClass());
        boolean filled = host.runUntil(() -> AppHost.rows(screen) == 3, 10000);
        System.out.println("STATUS " + Podcast31235_PlaylistManager.readStatus(screen) + " rows " + AppHost.rows(screen));
        assertTrue(filled);
        RecyclerView list = AppHost.list(screen);
        System.out.println("SCREEN " + screen.getTitle());
        for (int i = 0; i < list.getChildCount(); ++i) {
            android.view.View row = list.getChildAt(i);
            System.out.println("ROW " + ((TextView) row.findViewById(R.id.row_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.row_date)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.row_cache_state)).getText());
        }
        assertEquals("Series 13, lesson 1", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertTrue(host.runUntil(() -> new File(host.app.getFilesDir(), "Podcast31235_playlist.json").exists(), 10000));
    }
}
