/*
 * Robolectric tests of AudioCacheService, called directly, with AppHost running the cache loader,
 * saver and updater services as they are started. FileDownloader requests are held, so each test
 * decides when a download runs and whether a cancel reaches the downloader first. Downloads go to
 * a loopback HTTP server, and tests wait on recorded local broadcasts rather than sleeping. Each
 * test uses its own cache file names.
 */
package com.alnedor.alikibawimbododo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String BROADCAST = "com.example.alikibawimbododo.AudioCache.broadcast.";
  private static final String EXTRA = "com.example.alikibawimbododo.extra.";
  /**
   * Recorded so the cancel test can wait on the downloader's own result.
   */
  private static final String DOWNLOADER_CANCELLED = "com.example.alikibawimbododo.FileDownloader.broadcast.CANCELLED";

  private HttpServer server;
  private AppHost host;
  private AudioCacheService service;

  @Before
  public void setUp() throws IOException {
    // So StorageUtils.isAvailable reports mounted storage during the test.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // serves "audio bytes" as audio/mpeg, or as text/html for a .html path
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Every path gets the same 11-byte body; the charset parameter on the .html type tests that
    // the downloader strips parameters before its refused-type check.
    server.createContext("/", exchange -> {
      byte[] body = "audio bytes".getBytes(StandardCharsets.UTF_8);
      boolean html = exchange.getRequestURI().getPath().endsWith(".html");
      exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
      // body.length sets Content-Length to 11, so the downloader knows the total size.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // FileDownloader intents are held, for each test to start
    host = new AppHost(AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class)
        .record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
            BROADCAST + "ERROR", BROADCAST + "LOADED", BROADCAST + "SAVED", DOWNLOADER_CANCELLED);
    // Built outside AppHost, so the test calls its methods directly instead of through started
    // intents.
    service = Robolectric.buildService(AudioCacheService.class).create().get();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /**
   * Port 0 was asked for, so the address gives the port the server actually bound.
   */
  private String url(String name) {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name;
  }

  /** Switches to a cache file that does not exist yet: its load ends in ERROR. */
  private void switchToNewFile(String filename) {
    service.switchToFile(filename);
    // Waiting and then clearing keeps this ERROR from satisfying a later await or find.
    host.await(BROADCAST + "ERROR");
    host.broadcasts.clear();
  }

  /**
   * Queuing starts the hosted services and holds the downloader intent; the newest held intent is
   * returned unstarted, so the test chooses when it runs.
   */
  private Intent download(String key) {
    assertTrue(service.queueDownload(key));
    host.startPending();
    return host.held.remove(host.held.size() - 1);
  }

  private File file(String name, String text) throws IOException {
    File file = new File(host.app.getFilesDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return file;
  }

  @Test
  public void downloadIsCachedAndSavedThenAlreadyInCacheThenDeleted() throws IOException {
    switchToNewFile("download.cache");
    String key = url("track.mp3");
    host.start(download(key));

    Intent downloaded = host.await(BROADCAST + "DOWNLOADED");
    String path = service.getFilePath(key);
    assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
    assertTrue(path.endsWith(".mp3"));
    assertEquals("audio bytes", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    assertFalse(new File(service.getTempPath(key)).exists());
    assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(key).status);
    host.await(BROADCAST + "SAVED");
    // Read back from disk to show the save reached the file.
    assertTrue(AudioCacheMap.read(host.app, "download.cache", 10).isCached(key));

    // A second request for a cached key broadcasts ALREADY_IN_CACHE and asks for no new download,
    // as the empty held list shows.
    assertTrue(service.queueDownload(key));
    assertEquals(path, host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    assertTrue(shadowOf(service).isForegroundStopped());
    host.startPending();
    assertTrue(host.held.isEmpty());

    assertTrue(service.deleteItem(key));
    assertEquals(key, host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    assertFalse(new File(path).exists());
    assertFalse(service.isFileCached(key));
  }

  @Test
  public void cancelStopsAQueuedDownload() {
    switchToNewFile("cancel.cache");
    String key = url("cancelled.mp3");
    Intent request = download(key);
    // The request was already taken out of held, so the CANCEL becomes held entry 0.
    service.cancelDownload(key);
    host.startPending();
    // The CANCEL starts first, so onStartCommand records its time before the request, stamped no
    // later, is handled; the downloader broadcasts CANCELLED without connecting.
    host.start(host.held.remove(0));
    host.start(request);

    host.await(DOWNLOADER_CANCELLED);
    assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getItem(key).status);
    assertFalse(new File(service.getFilePath(key)).exists());
    // find, not await: no DOWNLOADED may have arrived.
    assertNull(host.find(BROADCAST + "DOWNLOADED"));
  }

  @Test
  public void refusedContentTypeIsAnError() {
    switchToNewFile("refused.cache");
    String key = url("page.html");
    host.start(download(key));

    // The server answers 200, so this ERROR comes from the refused text/html content type.
    Intent error = host.await(BROADCAST + "ERROR");
    assertEquals(key, error.getStringExtra(EXTRA + "FILE"));
    assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(key).status);
    assertFalse(new File(service.getFilePath(key)).exists());
  }

  @Test
  public void switchingFilesSavesTheOldOneAndLoadsTheNewOne() throws IOException {
    // Written to disk before the switch, so loading b.cache finds it.
    AudioCacheMap saved = new AudioCacheMap(10, null);
    saved.setStatus("http://b/track.mp3", CacheItem.CacheItemStatus.DOWNLOADED);
    saved.write(host.app, "b.cache");
    // the first file keeps what the unnamed startup map holds
    service.setItemStatus("http://startup/track.mp3", CacheItem.CacheItemStatus.READY);
    switchToNewFile("a.cache");
    assertTrue(service.hasItem("http://startup/track.mp3"));
    service.setItemStatus("http://a/track.mp3", CacheItem.CacheItemStatus.READY);

    // await finds the first matching broadcast whatever the order, so LOADED and SAVED may arrive
    // either way round.
    service.switchToFile("b.cache");
    assertEquals("b.cache", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(service.hasItem("http://b/track.mp3"));
    // Items of a.cache are not carried into the map of b.cache.
    assertFalse(service.hasItem("http://a/track.mp3"));
    assertEquals("a.cache", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(AudioCacheMap.read(host.app, "a.cache", 10).hasItem("http://a/track.mp3"));
  }

  @Test
  public void saveCacheOnlyIfChangedAndLoadCache() {
    switchToNewFile("changed.cache");
    service.setItemStatus("http://c/track.mp3", CacheItem.CacheItemStatus.READY);
    Intent save = new Intent("com.example.alikibawimbododo.AudioCache.action.SAVE_CACHE")
        .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
    // Called directly, with made-up start ids.
    service.onStartCommand(save, 0, 1);
    host.await(BROADCAST + "SAVED");

    service.onStartCommand(save, 0, 2);
    // Nothing changed since the last save, so no saver service is asked for.
    assertNull(shadowOf(host.app).getNextStartedService());

    service.onStartCommand(new Intent("com.example.alikibawimbododo.AudioCache.action.LOAD_CACHE"), 0, 3);
    assertEquals("changed.cache", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(service.hasItem("http://c/track.mp3"));
  }

  @Test
  public void mergeAndDeleteFoldsTheOtherFileIn() throws IOException {
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setStatus("http://other/track.mp3", CacheItem.CacheItemStatus.READY);
    other.write(host.app, "other.cache");
    switchToNewFile("main.cache");
    service.setItemStatus("http://main/track.mp3", CacheItem.CacheItemStatus.READY);

    // Merging loads other.cache into the current map; its file is deleted later, so the test polls
    // for that.
    service.requestMergeAndDelete("other.cache");
    assertEquals("other.cache", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(service.hasItem("http://other/track.mp3"));
    assertTrue(service.hasItem("http://main/track.mp3"));
    host.idleUntil(() -> !host.app.getFileStreamPath("other.cache").exists());
    assertNull(AudioCacheService.getCacheMap("other.cache"));

    // once merged, it is not asked for again
    service.requestMergeAndDelete("other.cache");
    assertNull(shadowOf(host.app).getNextStartedService());
  }

  @Test
  public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws IOException {
    switchToNewFile("first.cache");
    String key = url("other-file.mp3");
    // The request is taken while first.cache is current and runs only after the switch to
    // second.cache.
    Intent request = download(key);
    service.switchToFile("second.cache");
    host.start(request);

    host.await(BROADCAST + "DOWNLOADED");
    assertTrue(AudioCacheService.getCacheMap("first.cache").isCached(key));
    assertTrue(AudioCacheMap.read(host.app, "first.cache", 10).isCached(key));
    // The second.cache map, now current, does not get the key.
    assertFalse(service.isFileCached(key));
  }

  @Test
  public void evictionPastTheDefaultSizeDeletesTheFile() throws IOException {
    File song = file("evicted.mp3", "audio bytes");
    AudioCacheMap full = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
    full.setFilePath("http://old/track.mp3", song.getPath());
    full.setCached("http://old/track.mp3", true);
    // Registered in memory under full.cache before the switch, holding one cached entry whose file
    // exists.
    AudioCacheService.putCacheMap("full.cache", full);
    service.switchToFile("full.cache");

    // With one old entry, adding defaultCacheSize new ones passes the size the map was made with,
    // so the old entry is evicted and its file deleted.
    for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
      service.setItemStatus("http://new/" + i, CacheItem.CacheItemStatus.READY);
    }
    assertEquals("http://old/track.mp3", host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    assertFalse(song.exists());
    assertFalse(service.hasItem("http://old/track.mp3"));
  }
}
