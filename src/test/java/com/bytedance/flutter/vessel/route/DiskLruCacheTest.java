/*
 * Exercises the disk cache with one value per entry and a 10-byte limit. It checks
 * least-recently-used eviction, the rejection of a key containing a slash, that size and entries
 * survive reopening the same directory, and that opening with another version starts empty. The
 * put helper writes a zero-filled value of the given size into slot 0 and commits it.
 */
package com.bytedance.flutter.vessel.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiskLruCacheTest {

    /**
     * The try block closes the stream before commit, so the full value is written when the edit is
     * committed.
     */
    private static void put(DiskLruCache cache, String key, int size) throws Exception {
        DiskLruCache.Editor editor = cache.edit(key);
        try (OutputStream out = editor.newOutputStream(0)) {
            out.write(new byte[size]);
        }
        editor.commit();
    }

    @Test
    public void evictsLeastRecentlyUsedKeepsOrderAcrossReopenAndDropsOtherVersions() throws Exception {
        File dir = Files.createTempDirectory("cover").toFile();
        // The last argument is the byte limit behind the eviction below; the second is the version
        // that the reopen at 2 changes.
        DiskLruCache cache = DiskLruCache.open(dir, 1, 1, 10);
        put(cache, "defaultV2Activity_home_1", 4);
        put(cache, "b", 4);
        // Reading an entry marks it as used, so after this "b" is the least recently used of the
        // two.
        cache.get("defaultV2Activity_home_1").close();   // upper-case key accepted; now most recent
        put(cache, "c", 4);                               // 12 > 10: "b" (least recent) goes
        assertNull(cache.get("b"));
        assertNotNull(cache.get("defaultV2Activity_home_1"));
        // Only two 4-byte entries remain: 4 + 4 = 8.
        assertEquals(8, cache.size());
        try {
            cache.get("a/b");
            fail("slash in key");
        } catch (IllegalArgumentException expected) {
        }
        cache.close();

        DiskLruCache reopened = DiskLruCache.open(dir, 1, 1, 10);
        assertEquals(8, reopened.size());
        // "c" is still found after the reopen, while the evicted "b" has no file.
        assertNotNull(reopened.getCacheFilePath("c", true));
        assertNull(reopened.getCacheFilePath("b", true));
        reopened.close();

        // Opening the same directory with version 2 drops the version-1 entries, so the size is 0
        // and "c" is gone.
        DiskLruCache newVersion = DiskLruCache.open(dir, 2, 1, 10);
        assertEquals(0, newVersion.size());
        assertNull(newVersion.get("c"));
        newVersion.close();
    }
}
