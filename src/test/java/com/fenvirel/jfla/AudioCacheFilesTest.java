/*
 * Checks how AudioCacheService loads, saves and merges its cache files, using maps written
 * straight to storage through AudioCacheMap. writeCacheFile saves a map of items that are already
 * downloaded under a given name. The tests then load such a file while changing items, save with
 * and without the only-if-changed flag, and merge an old file into the active one. Every step that
 * starts a service is followed by runStartedServices, so the loader and saver finish before the
 * assertions.
 */
package com.fenvirel.jfla;

import static com.fenvirel.jfla.Hosting.actionsOf;
import static com.fenvirel.jfla.Hosting.app;
import static com.fenvirel.jfla.Hosting.cachedFile;
import static com.fenvirel.jfla.Hosting.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
  @Rule
  public final Hosting hosting = new Hosting();

  private static final String SONG = "http://example.org/music/song.mp3";
  private static final String OTHER = "http://example.org/music/other.mp3";
  private static final String THIRD = "http://example.org/music/third.mp3";

  private static void writeCacheFile(String filename, String... downloadedUris) throws Exception {
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
    for (String uri : downloadedUris) {
      // Each URI gets a file name from its hashCode, for example SONG.hashCode() followed by
      // ".mp3", which the load test reads back through getItemFileName.
      map.setFileName(uri, uri.hashCode() + ".mp3");
      map.setDownloaded(uri, true);
      map.setItemStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
    }
    map.save(app(), filename);
  }

  @Test
  public void loadingAFileMakesItTheActiveMapWithMeanwhileChangesOnTop() throws Exception {
    writeCacheFile("load.json", SONG, OTHER);
    AudioCacheService service = hosting.bindCacheService();
    List<Intent> events = hosting.record("com.fenvirel.jfla.AudioCache.broadcast.LOADED", "com.fenvirel.jfla.AudioCache.broadcast.ERROR");

    service.loadCacheFor("load.json", false);
    // The status change and the new cached file come after the load is requested but before it
    // runs; the assertions show that both survive on top of the loaded items.
    service.setItemStatus(OTHER, CacheItem.ItemStatus.QUEUED);
    String meanwhile = "http://example.org/music/meanwhile.mp3";
    cachedFile(service, meanwhile, "meanwhile.mp3");
    runStartedServices();

    assertEquals("LOADED", actionsOf(events));
    assertEquals("load.json", events.get(0).getStringExtra("com.fenvirel.jfla.extra.FILENAME"));
    assertTrue(service.isCached(SONG));
    assertEquals(SONG.hashCode() + ".mp3", service.getItemFileName(SONG));
    // OTHER keeps the QUEUED status set in the meantime, yet still takes its downloaded file name
    // from the file.
    assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem(OTHER).status);
    assertTrue(service.isCached(OTHER));
    assertEquals(OTHER.hashCode() + ".mp3", service.getItemFileName(OTHER));
    assertTrue(new File(service.getItemPath(meanwhile)).exists());

    // load.json is rewritten with only THIRD, and LOAD_CACHE without a file name reloads the
    // active file; SONG stays cached, so the reload adds to the map rather than replacing it.
    writeCacheFile("load.json", THIRD);
    service.onStartCommand(new Intent("com.fenvirel.jfla.AudioCache.action.LOAD_CACHE"), 0, 1);
    runStartedServices();
    assertTrue(service.isCached(THIRD));
    assertTrue(service.isCached(SONG));
    assertEquals("LOADED LOADED", actionsOf(events));

    // A file that does not exist produces ERROR instead of LOADED.
    service.loadCacheFor("missing.json", false);
    runStartedServices();
    assertEquals("LOADED LOADED ERROR", actionsOf(events));
  }

  @Test
  public void savingWritesTheActiveMapOnlyWhenAskedOrChanged() throws Exception {
    AudioCacheService service = hosting.bindCacheService();
    service.loadCacheFor("save.json", false);
    runStartedServices();
    service.cache.setFileName(SONG, "song.mp3");
    service.setItemFlag(SONG, true);
    service.setItemStatusAt(SONG, 3, CacheItem.ItemStatus.DOWNLOADED);
    service.setItemStatus(OTHER, CacheItem.ItemStatus.ERROR);
    List<Intent> saved = hosting.record("com.fenvirel.jfla.AudioCache.broadcast.SAVED");

    // An empty FILENAME extra saves to the active file, as the SAVED broadcast naming save.json
    // shows.
    service.onStartCommand(new Intent("com.fenvirel.jfla.AudioCache.action.SAVE_CACHE")
        .putExtra("com.fenvirel.jfla.extra.FILENAME", ""), 0, 1);
    runStartedServices();
    assertEquals(1, saved.size());
    assertEquals("save.json", saved.get(0).getStringExtra("com.fenvirel.jfla.extra.FILENAME"));

    Intent onlyIfChanged = new Intent("com.fenvirel.jfla.AudioCache.action.SAVE_CACHE")
        .putExtra("com.fenvirel.jfla.extra.ONLY_IF_CHANGED", true);
    service.onStartCommand(onlyIfChanged, 0, 1);
    // Nothing has changed since the forced save, so the only-if-changed request starts no service.
    assertNull(shadowOf(app()).getNextStartedService());
    // Each sleep puts a change apart in time from the save before it, which the only-if-changed
    // check compares against.
    Thread.sleep(5);
    service.setItemIndex(OTHER, 9);
    service.setItemStatus(OTHER, CacheItem.ItemStatus.READY);
    service.onStartCommand(onlyIfChanged, 0, 1);
    Thread.sleep(5);
    service.setItemStatus(OTHER, CacheItem.ItemStatus.READY);
    runStartedServices();
    service.onStartCommand(onlyIfChanged, 0, 1);
    runStartedServices();
    // Three saves in all: the forced one and the two only-if-changed requests that each followed a
    // change.
    assertEquals(3, saved.size());

    String path = service.getItemPath(SONG);
    // Dropping the in-memory map and loading again reads save.json back; isCached stays false
    // until the loader has run.
    AudioCacheService.putCache("save.json", null);
    service.loadCacheFor("save.json", false);
    assertFalse(service.isCached(SONG));
    runStartedServices();
    assertTrue(service.isCached(SONG));
    assertEquals(path, service.getItemPath(SONG));
    assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(SONG).status);
    assertEquals(3, service.getItem(SONG).index);
    assertEquals(CacheItem.ItemStatus.READY, service.getItem(OTHER).status);
    assertEquals(9, service.getItem(OTHER).index);
    // OTHER keeps its status and index but is not cached, because it never got a downloaded flag.
    assertFalse(service.isCached(OTHER));
  }

  @Test
  public void mergingAnOldFileTakesItsItemsAndDeletesIt() throws Exception {
    writeCacheFile("old.json", SONG, OTHER);
    AudioCacheService service = hosting.bindCacheService();
    service.loadCacheFor("current.json", false);
    runStartedServices();
    cachedFile(service, THIRD, "third.mp3");
    service.setItemStatus(OTHER, CacheItem.ItemStatus.QUEUED);
    service.setItemStatus(THIRD, CacheItem.ItemStatus.DOWNLOADING);
    List<Intent> loaded = hosting.record("com.fenvirel.jfla.AudioCache.broadcast.LOADED");

    // The loader is started directly with MERGE_AND_DELETE rather than through a service method.
    app().startService(new Intent(app(), AudioCacheLoader.class)
        .putExtra("com.fenvirel.jfla.extra.FILENAME", "old.json")
        .putExtra("com.fenvirel.jfla.extra.MERGE_AND_DELETE", true));
    runStartedServices();

    assertEquals(1, loaded.size());
    assertTrue(service.isCached(SONG));
    assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem(OTHER).status);
    assertEquals(CacheItem.ItemStatus.DOWNLOADING, service.getItem(THIRD).status);
    assertTrue(new File(service.getItemPath(THIRD)).exists());
    // The active map stays the one for current.json. It gains SONG from old.json and keeps the
    // newer statuses of OTHER and THIRD. old.json is gone from memory and storage, and a notfound
    // flag for it is left in the service preferences.
    assertSame(service.cache, AudioCacheService.getCache("current.json"));
    assertNull(AudioCacheService.getCache("old.json"));
    assertFalse(app().getFileStreamPath("old.json").exists());
    assertTrue(app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.json", false));
  }
}
