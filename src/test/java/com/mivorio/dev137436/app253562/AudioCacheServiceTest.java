/*
 * Robolectric tests that start the cache services with intents carrying package-prefixed actions
 * and extras. Each test checks the broadcasts it heard, the cache's item states and the files on
 * disk. setUp starts the stub servers, hosts the services and registers a fresh broadcast listener
 * for each test. Every wait polls a condition with Host.pumpUntil. tearDown destroys the service
 * and clears the static cache registry, so no map carries over to the next test.
 */
package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stub.StationServer;

/** The audio cache's jobs: AudioCacheService with FileDownloader, its loader, saver and updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  private static final String P = "com.mivorio.dev137436.app253562.";
  /**
   * Suffixes of the actions the listener records; setUp prepends P, so names here are given
   * without the package prefix.
   */
  private static final String[] WATCHED = {
    "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
    "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
    "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
    "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"
  };

  private Application app;
  private AudioCacheService cache;
  private Host.Broadcasts heard;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    Host.startServers();
    Host.hostServices(AudioCacheService.class, FileDownloader.class, AudioCacheLoader.class,
        AudioCacheSaver.class, AudioCacheUpdater.class);
    String[] actions = new String[WATCHED.length];
    for (int i = 0; i < WATCHED.length; i++) actions[i] = P + WATCHED[i];
    // The listener exists before the first request starts, so broadcasts from the very first job
    // are recorded.
    heard = new Host.Broadcasts(actions);
    cache = Host.service(AudioCacheService.class);
  }

  @After
  public void tearDown() {
    Host.destroyService(AudioCacheService.class);
    // The registry is static: forget this test's maps, as a new process would.
    AudioCacheService.registerCache("audio_cache.dat", null);
    AudioCacheService.registerCache("Radio27018_cache.dat", null);
    AudioCacheService.registerCache("other_cache.dat", null);
  }

  /** The broadcasts heard, without the package prefix. */
  private List<String> received() {
    // The test that compares indexOf results depends on these names being in the order they were
    // heard.
    return heard.names(P);
  }

  private static String url(String path) {
    return "http://localhost:" + StationServer.get(27018).port() + path;
  }

  private void start(String action, String uri) {
    Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    intent.putExtra(P + "extra.FROM_URI", uri);
    app.startService(intent);
  }

  /**
   * Nothing is cleared here, so a caller clears heard.received first when the awaited name may
   * already be present.
   */
  private void startAndWait(String action, String uri, String broadcast) throws Exception {
    start(action, uri);
    Host.pumpUntil(() -> received().contains(broadcast));
  }

  /**
   * A first DOWNLOAD fetches into the app cache directory and marks the item DOWNLOADED. A second
   * request for the same uri only answers ALREADY_IN_CACHE.
   */
  @Test
  public void downloadFetchesTheFileIntoTheCacheDirectoryOnce() throws Exception {
    String uri = url("/files/track.mp3");
    startAndWait("DOWNLOAD", uri, "AudioCache.broadcast.DOWNLOADED");

    assertTrue(received().indexOf("AudioCache.broadcast.DOWNLOADING")
        < received().indexOf("AudioCache.broadcast.DOWNLOADED"));
    File file = new File(cache.getFilePath(uri));
    assertTrue(file.exists() && file.length() > 0);
    assertTrue(file.getPath().startsWith(app.getCacheDir().getPath()));
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
    assertTrue(cache.isInCache(uri));

    // Cleared so the second request's broadcasts are checked on their own.
    heard.received.clear();
    startAndWait("DOWNLOAD", uri, "AudioCache.broadcast.ALREADY_IN_CACHE");
    assertFalse(received().contains("AudioCache.broadcast.DOWNLOADING"));
    // Nothing is downloading: no "downloading" notification is left up.
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(0, shadowOf(nm).size());
  }

  /**
   * An HTML answer is rejected. The error carries the message and the uri, the state is ERROR and
   * no file is left.
   */
  @Test
  public void anHtmlAnswerIsAnError() throws Exception {
    String uri = url("/files/page.html");
    startAndWait("DOWNLOAD", uri, "AudioCache.broadcast.ERROR");
    Intent error = heard.last(P + "AudioCache.broadcast.ERROR");
    assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
    assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
    assertFalse(cache.isInCache(uri));
    assertFalse(new File(cache.getFilePath(uri)).exists());
  }

  @Test
  public void deleteRemovesTheFile() throws Exception {
    String uri = url("/files/track.mp3");
    startAndWait("DOWNLOAD", uri, "AudioCache.broadcast.DOWNLOADED");
    File file = new File(cache.getFilePath(uri));

    startAndWait("DELETE", uri, "AudioCache.broadcast.DELETED");
    assertFalse(file.exists());
    assertFalse(cache.isInCache(uri));
  }

  /**
   * Each call leaves cache pointing at a new service instance, so references to the old one are
   * not reused.
   */
  private void save(String filename) throws Exception {
    heard.received.clear();
    Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
    app.startService(save.putExtra(P + "extra.FILENAME", filename));
    Host.pumpUntil(() -> received().contains("AudioCache.broadcast.SAVED"));
    // The service ends and the process with it: the static registry is empty again.
    Host.destroyService(AudioCacheService.class);
    AudioCacheService.registerCache("audio_cache.dat", null);
    AudioCacheService.registerCache("Radio27018_cache.dat", null);
    cache = Host.service(AudioCacheService.class);
  }

  @Test
  public void aSavedCacheLoadsInANewServiceAndAStationFileIsMergedIntoItAndDeleted() throws Exception {
    String a = url("/files/a.mp3");
    String b = url("/files/b.mp3");
    // An old per-station cache file holding b, and the cache file holding a.
    cache.setItemStatus(b, CacheItem.CacheState.QUEUED);
    save("Radio27018_cache.dat");
    cache.setDownloaded(a, true);
    cache.setItemStatus(a, CacheItem.CacheState.DOWNLOADED);
    save("audio_cache.dat");

    // A new service selects the cache file, as the screens do, and loads it.
    heard.received.clear();
    cache.selectFile("audio_cache.dat");
    Host.pumpUntil(() -> received().contains("AudioCache.broadcast.LOADED"));
    assertTrue(cache.isInCache(a));
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(a).state);
    // b lives only in the station file, which is not loaded yet.
    assertFalse(cache.isPresent(b));

    // The station's old file is merged into it and deleted.
    heard.received.clear();
    cache.requestLoad("Radio27018_cache.dat");
    File stationFile = app.getFileStreamPath("Radio27018_cache.dat");
    // Both the merge's LOADED broadcast and the deleted station file must be seen before the
    // asserts.
    Host.pumpUntil(() -> received().contains("AudioCache.broadcast.LOADED") && !stationFile.exists());
    assertTrue(cache.isInCache(a));
    assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(b).state);
  }

  @Test
  public void cancelEndsTheDownloadAndLeavesNoPartialFile() throws Exception {
    String uri = url("/stream"); // endless
    start("DOWNLOAD", uri);
    // Waits for bytes on disk, so the cancel hits a download in progress.
    Host.pumpUntil(() -> new File(cache.getFilePath(uri)).length() > 0);
    File file = new File(cache.getFilePath(uri));

    cache.cancelDownload(uri);
    // The downloader stopping itself marks the end of the cancel, after which the broadcast, state
    // and file are checked.
    Host.pumpUntil(() -> Host.stoppedItself(FileDownloader.class));
    assertTrue(received().contains("FileDownloader.broadcast.CANCELLED"));
    assertFalse(received().contains("FileDownloader.broadcast.ERROR"));
    assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
    assertFalse(file.exists());
  }

  @Test
  public void autoplayIntentIsSentWhenTheDownloadEnds() throws Exception {
    Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
    PendingIntent pi = PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE);
    Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
    download.putExtra(P + "extra.FROM_URI", url("/files/song.mp3"));
    download.putExtra(P + "extra.AUTOPLAY", true);
    download.putExtra(P + "extra.AUTOPLAY_INTENT", pi);
    app.startService(download);
    Host.pumpUntil(() -> received().contains("AudioCache.broadcast.DOWNLOADED"));
    assertEquals(P + "audio.action.PLAY", Host.otherStartedServices().get(0).getAction());
  }

  @Test
  public void aDownloadForACacheFileNoLongerInUseIsRecordedInThatFile() throws Exception {
    cache.selectFile("audio_cache.dat");
    // The wait lets the failed load finish before the download is queued.
    Host.pumpUntil(() -> received().contains("AudioCache.broadcast.ERROR")); // no file yet
    String uri = url("/files/later.mp3");
    Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
    cache.download(uri, false, true, PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
    // Switching files during the download means the finished item is recorded in audio_cache.dat
    // through AudioCacheUpdater, not in the map now in use.
    cache.selectFile("other_cache.dat");

    Host.pumpUntil(() -> received().contains("AudioCache.broadcast.DOWNLOADED")
        && Host.stoppedItself(AudioCacheUpdater.class));
    assertFalse(cache.isPresent(uri));
    assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isInCache(uri));
    assertEquals(P + "audio.action.PLAY", Host.otherStartedServices().get(0).getAction());
  }

  @Test
  public void withoutANetworkNothingIsDownloaded() {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, download returns false and starts no service.
    shadowOf(cm).setActiveNetworkInfo(null);
    String uri = url("/files/track.mp3");
    assertFalse(cache.download(uri, false, false, null));
    assertNull(shadowOf(app).peekNextStartedService());
    assertFalse(cache.isPresent(uri));
  }
}
