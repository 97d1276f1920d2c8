/*
 * Exercises AudioCacheMap directly with JUnit and no Android classes. One test covers eviction of
 * the least recently used unpinned entry, with its file and the delete callback; the other covers
 * mergeFrom replacing entries by key.
 */
package com.sollavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AudioCacheMapTest
   {
   @Test
   public void fullMapEvictsTheLeastRecentlyUsedUnpinnedEntry()
      throws IOException
      {
      List<String> deleted = new ArrayList<>();
      AudioCacheMap map = new AudioCacheMap(3, (key, filePath, success) -> deleted.add(key + " " + filePath + " " + success));
      // The files live in the shared java.io.tmpdir folder, so a nanoTime prefix keeps each run's
      // names apart.
      String prefix = "evict-" + System.nanoTime() + "-";
      map.setPinned(prefix + "pinned", true);
      map.setStatus(prefix + "used", CacheItem.Status.READY);
      map.setStatus(prefix + "unused", CacheItem.Status.READY);
      File file = new File(map.getFilePath(prefix + "unused"));
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), new byte[] {1});
      // Reading "used" moves it to the end of the access order, giving pinned, unused, used.
      // Without this read, "used" would be the oldest unpinned entry and would be evicted.
      map.getItem(prefix + "used");

      // A fourth key in a map of size 3 makes evictFor remove "unused" and delete its one-byte
      // file.
      map.setStatus(prefix + "new", CacheItem.Status.QUEUED);

      assertFalse(map.hasEntry(prefix + "unused"));
      assertFalse(file.exists());
      assertEquals(List.of(prefix + "unused " + file.getPath() + " true"), deleted);
      assertTrue(map.isPresent(prefix + "pinned"));
      assertTrue(map.hasEntry(prefix + "used"));
      assertTrue(map.hasEntry(prefix + "new"));
      }

   @Test
   public void mergeFromReplacesEntriesUnderTheSameKey()
      {
      AudioCacheMap map = new AudioCacheMap(10, null);
      map.setStatus("kept", CacheItem.Status.READY);
      map.setStatus("both", CacheItem.Status.QUEUED);
      AudioCacheMap other = new AudioCacheMap(10, null);
      other.setStatus("both", CacheItem.Status.DOWNLOADED);
      other.setPinned("added", true);

      map.mergeFrom(other);

      assertEquals(CacheItem.Status.READY, map.getItem("kept").status);
      assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("both").status);
      assertTrue(map.isPresent("added"));
      }
   }
