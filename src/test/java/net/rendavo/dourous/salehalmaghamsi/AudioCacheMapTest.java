/*
 * Unit tests of AudioCacheMap on its own. They cover status transitions and which of them count as
 * cached or available, and the listener events those transitions fire. They also cover merging
 * another map's entries, and eviction of the least recently used entry, together with its file,
 * once the map goes past its size.
 */
package net.rendavo.dourous.salehalmaghamsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void statusChangesReachTheListenerAndDecideWhatIsCached() {
        final List<String> changes = new ArrayList<String>();
        // Size 10 and no delete callback, so eviction plays no part in this test.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = new StatusChangeListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                changes.add(fromUri + "=" + status);
            }
        };
        // An unknown URI reads as NONE and fires no listener event.
        assertEquals(CacheItem.CacheState.NONE, map.getStatus("u"));
        assertFalse(map.isCached("u"));
        map.setFilePath("u", map.generateFilePath("u"));
        map.setStatus("u", CacheItem.CacheState.DOWNLOADING);
        // DOWNLOADING already counts as cached but not yet available.
        assertTrue(map.isCached("u"));
        assertFalse(map.isAvailable("u"));
        map.setStatus("u", CacheItem.CacheState.DOWNLOADED);
        assertTrue(map.isAvailable("u"));
        map.setStatus("u", CacheItem.CacheState.PLAYING);
        // PLAYING alone is not available, and marking the entry retained makes it available again.
        assertFalse(map.isAvailable("u"));
        map.setRetained("u", true);
        assertTrue(map.isAvailable("u"));
        // setFilePath and setRetained fire no events; only the three status changes appear.
        assertEquals("[u=DOWNLOADING, u=DOWNLOADED, u=PLAYING]", changes.toString());
    }

    @Test
    public void mergeAddsOnlyUnknownEntries() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("a", CacheItem.CacheState.ERROR);
        other.setProgressAndStatus("b", 42, CacheItem.CacheState.DOWNLOADING);
        // The merge keeps a's existing DOWNLOADED status and copies only b, together with b's
        // progress.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("a"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, map.getStatus("b"));
        assertEquals(42, map.getProgress("b"));
    }

    @Test
    public void theOldestEntryGoesPastTheSizeWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<String>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteCallback() {
            @Override
            public void onFileDeleted(String fromUri, String toPath, boolean success) {
                deleted.add(fromUri + ":" + success);
            }
        });
        File file = File.createTempFile("cached", ".ogg");
        map.setFilePath("a", file.getPath());
        map.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        // The map holds a, then b, which is its size of 2.
        map.setStatus("b", CacheItem.CacheState.READY);
        // Reading a marks it as recently used, which leaves b as the oldest entry.
        map.getStatus("a");
        map.setStatus("c", CacheItem.CacheState.READY);
        // Adding c past the size of 2 evicted b rather than a.
        assertEquals(CacheItem.CacheState.NONE, map.getStatus("b"));
        // Adding d makes a the oldest, so a is evicted and its file is deleted, reported through
        // the callback with success true.
        map.setStatus("d", CacheItem.CacheState.READY);
        assertFalse(map.isCached("a"));
        assertFalse(file.exists());
        assertEquals("[a:true]", deleted.toString());
    }
}
