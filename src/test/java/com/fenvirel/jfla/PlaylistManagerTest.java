/*
 * Runs the save, load, expand and cancel requests of
 * Audioplayer_1581607843_781181ab1c_PlaylistManager one at a time through Hosting.handle. It
 * checks the broadcasts, the stored status and the current playlist that each request leaves. The
 * current playlist is static and is shared with AudioService.playlist, so each test sets it before
 * its requests. All broadcasts of interest are recorded from the start, and statusOf reads the
 * STATUS extra of the nth one.
 */
package com.fenvirel.jfla;

import static com.fenvirel.jfla.Hosting.actionsOf;
import static com.fenvirel.jfla.Hosting.app;
import static com.fenvirel.jfla.Hosting.handle;
import static com.fenvirel.jfla.Hosting.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * The action and broadcast prefixes carry the class's full name, while the extras use a shorter
   * prefix; both must match what the manager reads and sends.
   */
  private static final String ACTION = "com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager.action.";
  private static final String BROADCAST = "com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager.broadcast.";
  private static final String EXTRA = "com.fenvirel.jfla.PlaylistManager.extra.";

  @Rule
  public final Hosting hosting = new Hosting();

  private List<Intent> events;

  @Before
  public void listen() {
    events = hosting.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
        BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
  }

  private static Intent request(String action) {
    // An explicit intent, so that Hosting.handle can find the class from its component.
    return new Intent(ACTION + action, null, app(), Audioplayer_1581607843_781181ab1c_PlaylistManager.class);
  }

  private static Playlist playlist(String id) {
    // One track, with an author and artwork but no genre; the load and expand tests check which of
    // these fields come through.
    Playlist.Expander expander = new Playlist.Expander(id, "Evening");
    expander.author = "Someone";
    expander.artwork = "cover.png";
    return expander.addTracks(new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "first" }, new String[] { "audio" }).build();
  }

  private static Intent expand() {
    // Names the four string-array resources that expansion reads files, titles, descriptions and
    // track types from.
    return request("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
  }

  private String statusOf(int event) {
    return events.get(event).getStringExtra(EXTRA + "STATUS");
  }

  private static PlaylistManagerStatus status() {
    return Audioplayer_1581607843_781181ab1c_PlaylistManager.readStatus(app());
  }

  @Test
  public void saveWritesTheCurrentPlaylist() throws Exception {
    Audioplayer_1581607843_781181ab1c_PlaylistManager.setCurrentPlaylist(playlist("evening"));
    handle(request("SAVE").putExtra(EXTRA + "FILENAME", "evening.json"));
    assertEquals("PLAYLIST_SAVED", actionsOf(events));
    assertEquals("evening.json", events.get(0).getStringExtra(EXTRA + "FILENAME"));
    assertEquals(PlaylistManagerStatus.SAVED, status());
    assertTrue(app().getFileStreamPath("evening.json").exists());

    // A SAVE without FILENAME fails, and so does a save with no current playlist; each sends ERROR
    // with ERROR_SAVING, and no file is written.
    handle(request("SAVE"));
    assertEquals("ERROR_SAVING", statusOf(1));
    Audioplayer_1581607843_781181ab1c_PlaylistManager.setCurrentPlaylist(null);
    handle(request("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
    assertEquals("PLAYLIST_SAVED ERROR ERROR", actionsOf(events));
    assertEquals("ERROR_SAVING", statusOf(2));
    assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());
    assertFalse(app().getFileStreamPath("none.json").exists());
  }

  @Test
  public void loadGivesBackASavedPlaylistUnlessMissingOrStale() throws Exception {
    Audioplayer_1581607843_781181ab1c_PlaylistManager.setCurrentPlaylist(playlist("night"));
    handle(request("SAVE").putExtra(EXTRA + "FILENAME", "night.json"));
    Audioplayer_1581607843_781181ab1c_PlaylistManager.setCurrentPlaylist(null);
    events.clear();

    // A file saved moments ago is within the 60 second max age, so it loads as FRESH and also
    // becomes AudioService's playlist.
    handle(Audioplayer_1581607843_781181ab1c_PlaylistManager.createLoadIntent(app(), "night.json")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
    assertEquals("PLAYLIST_LOADED", actionsOf(events));
    assertEquals("night.json", events.get(0).getStringExtra(EXTRA + "FILENAME"));
    assertEquals("night", events.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistManagerStatus.FRESH, status());
    Playlist loaded = Audioplayer_1581607843_781181ab1c_PlaylistManager.getCurrentPlaylist();
    assertSame(loaded, AudioService.playlist);
    assertEquals("Evening", loaded.title);
    assertEquals("Someone", loaded.author);
    assertNull(loaded.genre);
    assertEquals(1, loaded.tracks.size());
    assertEquals("a.mp3", loaded.tracks.get(0).file);
    assertEquals("first", loaded.tracks.get(0).description);

    handle(Audioplayer_1581607843_781181ab1c_PlaylistManager.createLoadIntent(app(), "missing.json"));
    // Sleeping 20 ms makes the saved file older than the 10 ms max age of the next load.
    Thread.sleep(20);
    handle(Audioplayer_1581607843_781181ab1c_PlaylistManager.createLoadIntent(app(), "night.json")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
    handle(Audioplayer_1581607843_781181ab1c_PlaylistManager.createLoadIntent(app(), ""));
    app().openFileOutput("broken.json", Context.MODE_PRIVATE).close();
    handle(Audioplayer_1581607843_781181ab1c_PlaylistManager.createLoadIntent(app(), "broken.json"));
    // The results in order: the missing file gives NOT_FOUND, the aged file gives STALE, the empty
    // name gives ERROR with ERROR_LOADING, and the empty file gives PLAYLIST_NOT_LOADED with
    // ERROR_LOADING.
    assertEquals("PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_NOT_LOADED ERROR PLAYLIST_NOT_LOADED", actionsOf(events));
    assertEquals("NOT_FOUND", statusOf(1));
    assertEquals("STALE", statusOf(2));
    assertEquals("ERROR_LOADING", statusOf(3));
    assertEquals("ERROR_LOADING", statusOf(4));
    assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
  }

  @Test
  public void expandAddsTheArraysTracksToTheCurrentPlaylist() throws Exception {
    // With no current playlist, expansion has nothing to add to and fails.
    handle(expand());
    assertEquals("ERROR", actionsOf(events));
    assertEquals("ERROR_EXPANDING", statusOf(0));
    events.clear();

    Audioplayer_1581607843_781181ab1c_PlaylistManager.setCurrentPlaylist(playlist("morning"));
    handle(expand());
    assertEquals("PLAYLIST_EXPANDED", actionsOf(events));
    assertEquals("morning", events.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistManagerStatus.EXPANDED, status());
    Playlist expanded = Audioplayer_1581607843_781181ab1c_PlaylistManager.getCurrentPlaylist();
    assertSame(expanded, AudioService.playlist);
    // Title, author and artwork stay those of the playlist that was expanded; only tracks are
    // added.
    assertEquals("Evening", expanded.title);
    assertEquals("Someone", expanded.author);
    assertEquals("cover.png", expanded.artwork);
    assertEquals(2, expanded.tracks.size());
    assertEquals("track_2.mp3", expanded.tracks.get(1).file);
    assertEquals("Track 2", expanded.tracks.get(1).title);
    assertEquals("The second track", expanded.tracks.get(1).description);
    assertEquals("audio", expanded.tracks.get(1).type);

    // SAVE_AFTER_EXPANDING adds a save, so this request yields a second EXPANDED followed by
    // SAVED.
    handle(expand().putExtra(EXTRA + "FILENAME", "morning.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    assertEquals("PLAYLIST_EXPANDED PLAYLIST_EXPANDED PLAYLIST_SAVED", actionsOf(events));
    assertTrue(app().getFileStreamPath("morning.json").exists());
  }

  @Test
  public void cancelStopsALoadOrAnExpansion() throws Exception {
    Audioplayer_1581607843_781181ab1c_PlaylistManager.setCurrentPlaylist(playlist("noon"));
    handle(request("SAVE").putExtra(EXTRA + "FILENAME", "noon.json"));
    events.clear();
    Intent[] requests = { Audioplayer_1581607843_781181ab1c_PlaylistManager.createLoadIntent(app(), "noon.json"), expand() };

    for (Intent work : requests) {
      Audioplayer_1581607843_781181ab1c_PlaylistManager manager =
          Robolectric.buildService(Audioplayer_1581607843_781181ab1c_PlaylistManager.class).create().get();
      // CANCEL goes through onStartCommand on the same instance before the work is handled
      // directly, so each piece of work ends in ERROR with its CANCELLED status.
      manager.onStartCommand(request("CANCEL"), 0, 1);
      manager.onHandleIntent(work);
      idle();
    }

    assertEquals("ERROR ERROR", actionsOf(events));
    assertEquals("CANCELLED_LOADING", statusOf(0));
    assertEquals("CANCELLED_EXPANDING", statusOf(1));
    // A cancelled expansion still reports the current playlist's id.
    assertEquals("noon", events.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
  }

  @Test
  public void theStoredStatusIsReadFromOutside() throws Exception {
    String[] statuses = { "LOADING", "EXPANDING", "SAVING", "FRESH" };
    String expected = "LOADING true false false EXPANDING true true true SAVING false false true FRESH false false false ";
    StringBuilder seen = new StringBuilder();
    for (String stored : statuses) {
      // Each status is written straight into the manager's preferences and read back with three
      // queries; for example, EXPANDING answers true to all three and FRESH to none.
      app().getSharedPreferences("com.fenvirel.jfla.Audioplayer_1581607843_781181ab1c.PlaylistManager", Context.MODE_PRIVATE)
          .edit().putString("STATUS", stored).commit();
      seen.append(status()).append(' ')
          .append(Audioplayer_1581607843_781181ab1c_PlaylistManager.isLoadingOrExpanding(app())).append(' ')
          .append(Audioplayer_1581607843_781181ab1c_PlaylistManager.isExpanding(app())).append(' ')
          .append(Audioplayer_1581607843_781181ab1c_PlaylistManager.isSavingOrExpanding(app())).append(' ');
    }
    assertEquals(expected, seen.toString());
  }
}
