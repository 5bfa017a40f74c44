/*
 * Exercises the item map of a bound AudioCacheService directly: the status, index and flag
 * setters, the queries over them, deletion, and eviction past the cache capacity. The broadcasts
 * are local and reach the receivers only when the main looper runs, so each test idles it before
 * checking what was recorded.
 */
package com.fenvirel.jfla;

import static com.fenvirel.jfla.Hosting.cachedFile;
import static com.fenvirel.jfla.Hosting.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  @Rule
  public final Hosting hosting = new Hosting();

  private static final String SONG = "http://example.org/music/song.mp3";
  private static final String OTHER = "http://example.org/music/other.mp3";

  @Test
  public void boundClientChangesItemsAndEachStatusIsBroadcast() {
    AudioCacheService service = hosting.bindCacheService();
    List<Intent> changes = hosting.record("com.fenvirel.jfla.AudioCache.broadcast.STATUS_CHANGE");

    service.setItemStatus(SONG, CacheItem.ItemStatus.QUEUED);
    service.setItemIndex(SONG, 7);
    service.setItemFlag(SONG, true);
    service.setItemStatusAt(OTHER, 4, CacheItem.ItemStatus.DOWNLOADING);
    idle();

    assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem(SONG).status);
    assertEquals(7, service.getItem(SONG).index);
    assertEquals(4, service.getItem(OTHER).index);
    // The flag alone marks SONG as cached; OTHER counts as downloading because of its DOWNLOADING
    // status.
    assertTrue(service.isCached(SONG));
    assertFalse(service.isCached(OTHER));
    assertTrue(service.isDownloading(OTHER));
    assertFalse(service.isDownloading("http://example.org/unknown.mp3"));
    // An unknown URI yields an item with an empty uri rather than null.
    assertEquals("", service.getItem("http://example.org/unknown.mp3").uri);
    // With no file name set, the path is empty even for a cached item.
    assertEquals("", service.getItemPath(SONG));

    service.cache.setFileName(SONG, "song.mp3");
    assertEquals("song.mp3", service.getItemFileName(SONG));
    assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), service.getItemPath(SONG));

    // Only status changes broadcast, two in all, for SONG's QUEUED and OTHER's DOWNLOADING; the
    // index and flag changes send nothing.
    assertEquals(2, changes.size());
    assertEquals(SONG, changes.get(0).getStringExtra("com.fenvirel.jfla.extra.FILE"));
    assertEquals("QUEUED", changes.get(0).getStringExtra("com.fenvirel.jfla.extra.STATUS"));
    assertEquals(OTHER, changes.get(1).getStringExtra("com.fenvirel.jfla.extra.FILE"));
    assertEquals("DOWNLOADING", changes.get(1).getStringExtra("com.fenvirel.jfla.extra.STATUS"));
  }

  @Test
  public void deleteRemovesTheFileOfACachedItemOnly() throws Exception {
    AudioCacheService service = hosting.bindCacheService();
    File file = cachedFile(service, SONG, "song.mp3");
    service.setItemStatus(SONG, CacheItem.ItemStatus.DOWNLOADED);
    List<Intent> deleted = hosting.record("com.fenvirel.jfla.AudioCache.broadcast.DELETED");

    // DELETE removes the file and resets the status to READY, and the DELETED broadcast carries
    // both the URI and the removed path.
    service.onStartCommand(new Intent("com.fenvirel.jfla.AudioCache.action.DELETE")
        .putExtra("com.fenvirel.jfla.extra.FROM_URI", SONG), 0, 1);
    idle();

    assertFalse(file.exists());
    assertFalse(service.isCached(SONG));
    assertEquals(CacheItem.ItemStatus.READY, service.getItem(SONG).status);
    assertEquals(1, deleted.size());
    assertEquals(SONG, deleted.get(0).getStringExtra("com.fenvirel.jfla.extra.FROM_URI"));
    assertEquals(file.getPath(), deleted.get(0).getStringExtra("com.fenvirel.jfla.extra.TO_PATH"));

    service.setItemStatus(OTHER, CacheItem.ItemStatus.ERROR);
    // deleteItem returns false for an item without a downloaded file and for one already deleted,
    // and neither call sends another DELETED.
    assertFalse(service.deleteItem(OTHER));
    assertFalse(service.deleteItem(SONG));
    idle();
    assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(OTHER).status);
    assertEquals(1, deleted.size());
  }

  @Test
  public void anItemPastTheCapacityEvictsTheLeastRecentlyUsed() throws Exception {
    AudioCacheService service = hosting.bindCacheService();
    File first = cachedFile(service, SONG, "song.mp3");
    File second = cachedFile(service, OTHER, "other.mp3");
    // Fills the map to exactly getCacheSize items: SONG, OTHER and the numbered items from 2
    // upward.
    for (int i = 2; i < AudioCacheService.getCacheSize(); i++)
      service.setItemIndex("http://example.org/music/" + i + ".mp3", i);
    // Reading SONG makes it the most recently used, which leaves OTHER as the least recently used
    // item.
    service.getItem(SONG);
    List<Intent> deleted = hosting.record("com.fenvirel.jfla.AudioCache.broadcast.DELETED");

    // One more item pushes the map past capacity and evicts OTHER, whose file is deleted, while
    // SONG stays.
    service.setItemIndex("http://example.org/music/one-more.mp3", 0);
    idle();

    assertTrue(first.exists());
    assertFalse(second.exists());
    assertFalse(service.isDownloading(OTHER));
    assertTrue(service.isCached(SONG));
    assertEquals(1, deleted.size());
    assertEquals(OTHER, deleted.get(0).getStringExtra("com.fenvirel.jfla.extra.FROM_URI"));
    assertEquals(second.getPath(), deleted.get(0).getStringExtra("com.fenvirel.jfla.extra.TO_PATH"));
  }
}
