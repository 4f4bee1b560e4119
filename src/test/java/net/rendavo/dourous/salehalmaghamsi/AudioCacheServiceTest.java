/*
 * Integration tests of AudioCacheService on the real download path. Each test builds the service
 * directly, sends it commands through onStartCommand, and watches local broadcasts and the cache's
 * status. Robolectric only records startService calls, so waitUntil creates and starts the other
 * services the cache asks for. New starts of the cache itself are skipped, because the test drives
 * that instance directly. Teardown destroys every service the test created and clears the map
 * registered for the test's cache file, so the next test starts without it.
 */
package net.rendavo.dourous.salehalmaghamsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** AudioCacheService with the real FileDownloader, AudioCacheLoader and AudioCacheSaver, against the stub media server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Uses the same port the class-level server listens on.
     */
    private static final String BASE = "http://localhost:" + StubMediaServer.defaultPort();
    private static final String TRACK = BASE + "/audio/lecture-1.ogg";
    /**
     * Name of the saved cache file among the app's private files; only the save-and-load test
     * writes it.
     */
    private static final String CACHE_FILE = "cache_service_test.dat";
    private static StubMediaServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service the test created, so that teardown can destroy all of them.
     */
    private final List<ServiceController<? extends Service>> controllers = new ArrayList<ServiceController<? extends Service>>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubMediaServer.start(StubMediaServer.defaultPort(), StubMediaServer.mediaDir());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // A fresh LocalBroadcastManager, so receivers from earlier tests do not collect this
        // test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The mounted state makes StorageUtils report storage as available and writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : controllers) {
            controller.destroy();
        }
        // Registering null under the file name leaves no map behind for later tests, the same step
        // the reload test uses to simulate a new process.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
    }

    private AudioCacheService startCache() {
        // create() runs onCreate without a start command, because the tests send their commands by
        // hand.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private List<Intent> listen(String action) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter(action);
        // Added so broadcasts that carry the default category still match; intents without any
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers are never unregistered, and the reset in setUp drops them before the next
        // test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the services the cache started (the test stands in for the system), until done or 10 s. */
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Checked first, so a condition that already holds returns at once without pumping
        // anything.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out");
            }
            Intent started;
            // Drains every recorded start before idling, because one start may lead to others.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                    // Starts of the cache itself are skipped, because the test's own instance
                    // handles its commands.
                    if (type != AudioCacheService.class) {
                        // Building with the intent and then calling startCommand delivers it as
                        // the system would, with start id 1.
                        ServiceController<? extends Service> controller = Robolectric.buildService(type, started).create();
                        controllers.add(controller);
                        controller.startCommand(0, 1);
                    }
                }
                catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Runs main-thread callbacks, such as broadcasts and results posted by download
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives background threads real time between checks.
            Thread.sleep(10);
        }
    }

    private static void command(AudioCacheService cache, String action, String extra, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(extra, value);
        // Every command uses flags 0 and start id 1 and bypasses the recorded-start queue.
        cache.onStartCommand(intent, 0, 1);
    }

    private void download(final AudioCacheService cache, final String uri, final CacheItem.CacheState end)
            throws InterruptedException {
        command(cache, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Polled until the status reaches the expected end state, which is DOWNLOADED or
                // ERROR.
                return cache.getStatus(uri) == end;
            }
        });
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws Exception {
        AudioCacheService cache = startCache();
        List<Intent> downloaded = listen(AudioCacheService.ACTION_BROADCAST_DOWNLOADED);
        download(cache, TRACK, CacheItem.CacheState.DOWNLOADED);
        // Delivers broadcasts still queued after the status changed.
        shadowOf(Looper.getMainLooper()).idle();

        File file = new File(cache.getFilePath(TRACK));
        // A size equal to the served file's size shows the whole body was written.
        assertEquals(new File(StubMediaServer.mediaDir(), "audio/lecture-1.ogg").length(), file.length());
        assertTrue(cache.isAvailable(TRACK));
        assertEquals(TRACK, downloaded.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // No .part file is left beside the finished file.
        assertFalse(new File(file.getPath() + ".part").exists());
        // A request for a file the cache already holds starts no download and leaves no notification.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(cache.download(TRACK, false));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerOrA404EndsInError() throws Exception {
        AudioCacheService cache = startCache();
        List<Intent> errors = listen(FileDownloader.BROADCAST_ERROR);
        // One URI answers with an HTML page and the other is missing, so the two error cases each
        // produce one error broadcast.
        for (String uri : new String[]{BASE + "/not-audio.html", BASE + "/audio/missing.ogg"}) {
            download(cache, uri, CacheItem.CacheState.ERROR);
            // Neither failure leaves a file at the cache's path.
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertFalse(cache.isAvailable(uri));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, errors.size());
        // Errors arrive in request order, and their messages name the content type or the status
        // code.
        assertTrue(errors.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
    }

    @Test
    public void theSavedCacheLoadsBackIntoANewService() throws Exception {
        AudioCacheService first = startCache();
        // Both services select the same file name, so the second one reads what the first one
        // saved.
        first.selectCache(CACHE_FILE);
        download(first, TRACK, CacheItem.CacheState.DOWNLOADED);
        String path = first.getFilePath(TRACK);
        final List<Intent> saved = listen(AudioCacheService.ACTION_BROADCAST_SAVED);
        // The save runs asynchronously, and the saved broadcast signals when it is done.
        command(first, AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, CACHE_FILE);
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !saved.isEmpty();
            }
        });
        // getFileStreamPath resolves the name inside the app's private files directory.
        assertTrue(app.getFileStreamPath(CACHE_FILE).isFile());

        // A new process: the first service is gone, no map is registered, the file is all there is.
        controllers.remove(0).destroy();
        // The empty loop discards starts the first service recorded, so waitUntil does not run
        // them for the second service.
        while (shadowOf(app).getNextStartedService() != null) {
            // dropped with the old process
        }
        // Clears the map registered for this file, so the second service must read its entries
        // from the file.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        final AudioCacheService second = startCache();
        // The receiver is registered before selecting, so the loaded broadcast cannot be missed.
        final List<Intent> loaded = listen(AudioCacheService.ACTION_BROADCAST_LOADED);
        second.selectCache(CACHE_FILE);
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !loaded.isEmpty();
            }
        });
        // The reloaded entry keeps both its status and its path.
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getStatus(TRACK));
        assertTrue(second.isAvailable(TRACK));
        assertEquals(path, second.getFilePath(TRACK));
        // Loading registered a map under the file name again.
        assertNotNull(AudioCacheService.findCacheMap(CACHE_FILE));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final AudioCacheService cache = startCache();
        download(cache, TRACK, CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getFilePath(TRACK));
        assertTrue(file.isFile());
        final List<Intent> deleted = listen(AudioCacheService.ACTION_BROADCAST_DELETED);
        // Delete is a start command like the others, and the deleted broadcast marks its end.
        command(cache, AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, TRACK);
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !deleted.isEmpty();
            }
        });
        assertFalse(file.exists());
        // After delete the entry stays known as READY rather than going back to NONE.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(TRACK));
        assertFalse(cache.isAvailable(TRACK));
    }
}
