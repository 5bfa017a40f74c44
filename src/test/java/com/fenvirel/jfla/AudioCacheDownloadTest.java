/*
 * Drives real HTTP downloads through AudioCacheService against a local server and checks the
 * broadcasts, notifications, files and cache state that each one leaves behind. A loopback
 * HttpServer, started before each test, answers paths ending in .mp3 with fixed audio bytes and
 * all other paths with an HTML page, and returns 404 for paths under /missing. Each test binds the
 * service through Hosting and starts work with onStartCommand or downloadIfMissing. It then runs
 * the started services, so the queued background work finishes before the assertions.
 */
package com.fenvirel.jfla;

import static com.fenvirel.jfla.Hosting.actionsOf;
import static com.fenvirel.jfla.Hosting.app;
import static com.fenvirel.jfla.Hosting.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
  /**
   * The fixed body that the server returns for audio paths; the tests compare cached files against
   * it byte for byte.
   */
  private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();

  @Rule
  public final Hosting hosting = new Hosting();

  private HttpServer server;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port, which url reads back, so repeated runs do not
    // collide.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws java.io.IOException {
        // The content type follows the extension and the status follows the prefix, so
        // /missing/song.mp3 is audio with a 404 and /music/page.html is HTML with a 200; the error
        // test uses both.
        boolean audio = exchange.getRequestURI().getPath().endsWith(".mp3");
        boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
        byte[] body = audio ? AUDIO : "<html></html>".getBytes();
        exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
  }

  @After
  public void stopServer() {
    // Stopping with no delay frees the port before the next test starts its own server.
    server.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private static Intent download(String uri) {
    // Builds the intent that the service takes for a download; the action and extra names must
    // match the ones the service reads.
    return new Intent("com.fenvirel.jfla.AudioCache.action.DOWNLOAD").putExtra("com.fenvirel.jfla.extra.FROM_URI", uri);
  }

  @Test
  public void downloadFetchesIntoTheCacheInTheForeground() throws Exception {
    final AudioCacheService service = hosting.bindCacheService();
    // Loading a named cache file first gives the later SAVED broadcast a file name to report, and
    // running the started services finishes that load before recording begins.
    service.loadCacheFor("download.json", false);
    runStartedServices();
    String song = url("/music/song.mp3");
    List<Intent> events = hosting.record(
        "com.fenvirel.jfla.AudioCache.broadcast.DOWNLOADING",
        "com.fenvirel.jfla.AudioCache.broadcast.DOWNLOADED",
        "com.fenvirel.jfla.AudioCache.broadcast.SAVED",
        "com.fenvirel.jfla.AudioCache.broadcast.ALREADY_IN_CACHE");
    List<Intent> statuses = hosting.record("com.fenvirel.jfla.AudioCache.broadcast.STATUS_CHANGE");
    final List<Notification> progress = new ArrayList<>();
    // Takes a snapshot of the download notification at each progress broadcast, while it is still
    // showing, because it is gone once the download ends.
    hosting.listen(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
      }
    }, "com.fenvirel.jfla.FileDownloader.broadcast.PROGRESS");
    // An immutable broadcast PendingIntent passed as the autoplay intent; the first broadcast the
    // application sees must be its "play" action, so the service sends it after the download.
    PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

    service.onStartCommand(download(song)
        .putExtra("com.fenvirel.jfla.extra.AUTOPLAY", true)
        .putExtra("com.fenvirel.jfla.extra.AUTOPLAY_INTENT", play), 0, 1);
    // The foreground notification is checked right after onStartCommand, before any background
    // work runs, so the service must enter the foreground synchronously.
    Notification foreground = shadowOf(service).getLastForegroundNotification();
    assertEquals("Downloading", foreground.extras.getString(Notification.EXTRA_TITLE));
    runStartedServices();

    // One status change per step, in order QUEUED, DOWNLOADING, DOWNLOADED; DOWNLOADED carries the
    // cached path and SAVED carries the cache file name.
    assertEquals("QUEUED DOWNLOADING DOWNLOADED", actionsOfStatuses(statuses));
    assertEquals("DOWNLOADING DOWNLOADED SAVED", actionsOf(events));
    assertTrue(service.isCached(song));
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(song)).toPath()));
    assertEquals(service.getItemPath(song), events.get(1).getStringExtra("com.fenvirel.jfla.extra.TO_PATH"));
    assertEquals("download.json", events.get(2).getStringExtra("com.fenvirel.jfla.extra.FILENAME"));
    // Exactly one progress notification is expected, showing the item's file name and a progress
    // value equal to the full body length.
    assertEquals(1, progress.size());
    assertEquals(service.getItemFileName(song), progress.get(0).extras.getString(Notification.EXTRA_TEXT));
    assertEquals(AUDIO.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals("play", shadowOf(app()).getBroadcastIntents().get(0).getAction());
    assertTrue(shadowOf(service).isForegroundStopped());
    NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));

    // A second request for the same URI still returns true, but it ends in ALREADY_IN_CACHE then
    // SAVED with no new DOWNLOADING, and the foreground stays stopped.
    assertTrue(service.downloadIfMissing(song));
    runStartedServices();
    assertEquals("DOWNLOADING DOWNLOADED SAVED ALREADY_IN_CACHE SAVED", actionsOf(events));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  /**
   * Joins the STATUS extra of each recorded change with single spaces, for example "QUEUED
   * DOWNLOADING DOWNLOADED".
   */
  private static String actionsOfStatuses(List<Intent> statuses) {
    StringBuilder text = new StringBuilder();
    for (Intent status : statuses)
      text.append(status.getStringExtra("com.fenvirel.jfla.extra.STATUS")).append(' ');
    return text.toString().trim();
  }

  @Test
  public void aPageOrAMissingFileEndsInError() throws Exception {
    AudioCacheService service = hosting.bindCacheService();
    List<Intent> errors = hosting.record("com.fenvirel.jfla.AudioCache.broadcast.ERROR");

    // A 200 HTML page and a 404 audio path must each end in ERROR status with no file left behind;
    // errors is cleared each round, so the count of one is per URI.
    for (String uri : new String[] { url("/music/page.html"), url("/missing/song.mp3") }) {
      errors.clear();
      assertTrue(service.downloadIfMissing(uri));
      runStartedServices();

      assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(uri).status);
      assertFalse(service.isCached(uri));
      assertFalse(new File(service.getItemPath(uri)).exists());
      assertEquals(1, errors.size());
      assertEquals(uri, errors.get(0).getStringExtra("com.fenvirel.jfla.extra.FILE"));
      assertNotNull(errors.get(0).getStringExtra("com.fenvirel.jfla.extra.ERROR_MESSAGE"));
    }
  }

  @Test
  public void aDownloadForAnotherCacheFileLandsInThatFile() throws Exception {
    AudioCacheService service = hosting.bindCacheService();
    service.loadCacheFor("earlier.json", false);
    runStartedServices();
    String song = url("/music/song.mp3");
    List<Intent> downloaded = hosting.record("com.fenvirel.jfla.AudioCache.broadcast.DOWNLOADED");

    // The download is queued while earlier.json is active, and later.json becomes active before
    // the work runs; the file must still land at the path that DOWNLOADED reports.
    assertTrue(service.downloadIfMissing(song));
    service.loadCacheFor("later.json", false);
    runStartedServices();

    assertFalse(service.isDownloading(song));
    assertEquals(1, downloaded.size());
    String path = downloaded.get(0).getStringExtra("com.fenvirel.jfla.extra.TO_PATH");
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

    // putCache with null drops the in-memory map for earlier.json, so the next load reads it from
    // storage; this shows the download was recorded in that file, not in later.json.
    AudioCacheService.putCache("earlier.json", null);
    service.loadCacheFor("earlier.json", false);
    runStartedServices();
    assertTrue(service.isCached(song));
    assertEquals(path, service.getItemPath(song));
    assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(song).status);
  }
}
